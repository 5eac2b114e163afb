package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale

internal class ImageViewerOfflinePlaceholderContent(
    private val thumbStill: String,
    private val stillContentScale: ContentScale,
) {
    @Composable
    operator fun invoke() {
        // isOffline is always true here. Only the thumbnail and content scale vary between
        // instances.
        OfflineWaitingPlaceholder(
            resolvedThumb = thumbStill,
            stillContentScale = stillContentScale,
            isOffline = true,
        )
    }
}
