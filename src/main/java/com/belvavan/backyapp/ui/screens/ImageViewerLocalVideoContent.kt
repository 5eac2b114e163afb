/*
 * Plays a local gallery video full screen through the shared remote video player. The local item's
 * URI is the fallback source and the thumbnail, and a proxy URL is the secondary fallback.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.components.RemoteVideoPlayer

/**
 * The item must be a GalleryItem.Local, because both casts below throw otherwise.
 */
internal class ImageViewerLocalVideoContent(
    private val videoUrl: String?,
    private val item: GalleryItem,
    private val localVideoProxyUrl: String?,
    private val contentFillScreen: Boolean,
    private val mediaActive: Boolean,
) {
    @Composable
    operator fun invoke() {
        RemoteVideoPlayer(
            url = videoUrl ?: (item as GalleryItem.Local).item.uri.toString(),
            modifier = Modifier.fillMaxSize(),
            fallbackUrl = localVideoProxyUrl,
            thumbnailUrl = (item as GalleryItem.Local).item.uri.toString(),
            crop = contentFillScreen,
            isActive = mediaActive,
        )
    }
}
