/*
 * Batch backup step that sets the view model's current item id back to null.
 */
package com.belvavan.backyapp.ui

import kotlinx.coroutines.CoroutineScope

internal class GalleryViewModelStartBatchBackupClearCurrentItem(
    private val viewModel: GalleryViewModel
) {

    suspend operator fun invoke(
        scope: CoroutineScope
    ) {
        viewModel._batchBackupCurrentItemId.value = null
    }

}
