/*
 * Fetches media that match the chosen people and hands it to showGlobalFaceMediaRefs, then reports
 * through onComplete whether anything matched.
 */
package com.belvavan.backyapp.ui

internal suspend fun GalleryViewModel.loadGlobalFaceFilterResults(
    desktopUrl: String,
    personIds: List<Long>,
    onComplete: (Boolean) -> Unit,
) {
    _searchLoading.value = true
    try {
        // The only-them setting is read once, when the call starts.
        val result = backupRepository.fetchGlobalFaceFilteredMedia(
            desktopUrl,
            personIds,
            _globalFaceOnlyThem.value,
        )
        result.fold(
            onSuccess = { refs ->
                showGlobalFaceMediaRefs(desktopUrl, refs)
                onComplete(refs.isNotEmpty())
            },
            onFailure = {
                _searchResults.value = emptyList()
                _searchError.value = "Global face media failed"
                onComplete(false)
            },
        )
    } finally {
        // Runs even if the fetch throws, so search loading never stays set.
        _searchLoading.value = false
    }
}
