/*
 * Loads the manual global merges into state, showing a loading flag while the fetch runs.
 */
package com.belvavan.backyapp.ui

internal suspend fun GalleryViewModel.loadManualGlobalMerges(desktopUrl: String) {
    _manualGlobalMergesLoading.value = true
    // On failure the list is cleared, so older merges are not shown.
    backupRepository.fetchManualGlobalMerges(desktopUrl).fold(
        onSuccess = { merges ->
            _manualGlobalMerges.value = merges
        },
        onFailure = {
            _manualGlobalMerges.value = emptyList()
        },
    )
    _manualGlobalMergesLoading.value = false
}
