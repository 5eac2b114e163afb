package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale

/**
 * Full-screen viewer while offline: shows the waiting placeholder with the item's thumbnail.
 */
@Composable
internal fun OfflinePlaceholderContent(resolvedThumb: String, stillContentScale: ContentScale) {
    // `isOffline = true`: this branch is only reached while the network is out.
    OfflineWaitingPlaceholder(
        resolvedThumb = resolvedThumb,
        stillContentScale = stillContentScale,
        isOffline = true,
    )
}
