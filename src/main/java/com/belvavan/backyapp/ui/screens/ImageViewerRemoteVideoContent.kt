/*
 * Plays a remote video full screen with the shared player, using already resolved full, proxy and
 * thumbnail URLs.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belvavan.backyapp.ui.components.RemoteVideoPlayer

internal class ImageViewerRemoteVideoContent(
    private val resolvedFull: String,
    private val resolvedProxy: String,
    private val resolvedThumb: String,
    private val contentFillScreen: Boolean,
    private val mediaActive: Boolean,
) {
    @Composable
    operator fun invoke() {
        // resolvedProxy is the player's fallback source. crop follows contentFillScreen, and
        // isActive follows mediaActive.
        RemoteVideoPlayer(
            url = resolvedFull,
            modifier = Modifier.fillMaxSize(),
            fallbackUrl = resolvedProxy,
            thumbnailUrl = resolvedThumb,
            crop = contentFillScreen,
            isActive = mediaActive,
        )
    }
}
