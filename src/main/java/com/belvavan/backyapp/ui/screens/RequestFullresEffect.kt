package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.FullresFetchState

/** Asks Drive for the full-resolution bytes when none are cached and no fetch is running. */
@Composable
internal fun RequestFullresEffect(
    item: GalleryItem,
    cachedFullres: ByteArray?,
    fetchState: FullresFetchState?,
    onRequestFullresFromDrive: (filename: String) -> Unit,
) {
    // Keyed on the item's page key only: cache or fetch-state changes do not re-run this; the check sees
    // values from when the effect started.
    LaunchedEffect(viewerPageContentKey(item)) {
        if (cachedFullres == null && fetchState == null) {
            // Throws for non-Remote items; callers pass only Drive items.
            onRequestFullresFromDrive((item as GalleryItem.Remote).filename)
        }
    }
}
