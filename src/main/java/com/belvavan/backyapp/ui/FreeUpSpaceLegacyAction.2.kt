package com.belvavan.backyapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FreeUpSpaceLegacyAction(private val viewModel: GalleryViewModel) {
    suspend operator fun invoke() {
        // Matches ids from both the stored set and this session.
        val backedUp = viewModel._mediaItems.value.filter { it.id in (viewModel._backedUpIds.value + viewModel._backedUpThisSession.value) }
        // Nothing backed up: returns before setting progress, so no reload happens.
        if (backedUp.isEmpty()) return
        viewModel._freeUpSpaceInProgress.value = true
        // Progress is (done, total), starting at zero.
        viewModel._freeUpSpaceProgress.value = 0 to backedUp.size
        withContext(Dispatchers.IO) {
            FreeUpSpaceLegacyBlock(backedUp, viewModel)()
        }
        viewModel._freeUpSpaceInProgress.value = false
        viewModel._freeUpSpaceProgress.value = null
        viewModel.loadMedia()
    }
}
