package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale

internal class ImageViewerOfflinePlaceholderContent(
    private val thumbStill: String,
    private val stillContentScale: ContentScale,
) {
    @Composable
    operator fun invoke() {
        // enabled is always false here. Only the thumbnail and content scale vary between
        // instances.
        OfflineWaitingPlaceholder(
            thumbStill = thumbStill,
            contentScale = stillContentScale,
            enabled = false,
        )
    }
}
