/*
 * Batch backup step that records the captured media item's id as the view model's current item.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MediaItem
import kotlinx.coroutines.CoroutineScope

internal class GalleryViewModelStartBatchBackupSetCurrentItem(
    private val viewModel: GalleryViewModel,
    private val item: MediaItem
) {

    suspend operator fun invoke(
        scope: CoroutineScope
    ) {
        viewModel._batchBackupCurrentItemId.value = item.id
    }

}
