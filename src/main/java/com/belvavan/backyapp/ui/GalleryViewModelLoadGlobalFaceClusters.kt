/*
 * Loads the first page of global face clusters into view-model state, and shows an empty list with
 * no further pages when the fetch fails.
 */
package com.belvavan.backyapp.ui

internal suspend fun GalleryViewModel.loadGlobalFaceClusters(desktopUrl: String) {
    _globalFaceClustersLoading.value = true
    // Offset 0 asks for the first page, so any clusters shown before are replaced.
    backupRepository.fetchGlobalFaceClusters(desktopUrl, 0).fold(
        onSuccess = { page ->
            _globalFaceClusters.value = page.clusters
            _globalFaceClustersHasMore.value = page.hasMore
        },
        onFailure = {
            _globalFaceClusters.value = emptyList()
            _globalFaceClustersHasMore.value = false
        },
    )
    _globalFaceClustersLoading.value = false
}
