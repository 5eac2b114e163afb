package com.belvavan.backyapp.ui

/** Loads the similarity of the given cluster pair, applying it only while that pair is still selected. */
internal suspend fun GalleryViewModel.loadSelectedGlobalFaceSimilarity(
    desktopUrl: String,
    pair: Pair<Long, Long>,
) {
    // The old result is cleared first so it never shows under the new pair.
    _selectedGlobalFaceSimilarity.value = null
    _selectedGlobalFaceSimilarityLoading.value = true
    backupRepository.fetchGlobalFaceSimilarity(
        desktopUrl = desktopUrl,
        globalPersonIdA = pair.first,
        globalPersonIdB = pair.second,
    ).onSuccess { detail ->
        if (selectedGlobalFaceSimilarityPair == pair) {
            _selectedGlobalFaceSimilarity.value = detail
        }
    }.onFailure {
        if (selectedGlobalFaceSimilarityPair == pair) {
            _selectedGlobalFaceSimilarity.value = null
        }
    }
    // A newer selection owns its loading flag, so only the still-selected pair clears it.
    if (selectedGlobalFaceSimilarityPair == pair) {
        _selectedGlobalFaceSimilarityLoading.value = false
    }
}
