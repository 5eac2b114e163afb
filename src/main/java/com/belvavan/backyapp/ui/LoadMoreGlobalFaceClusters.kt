package com.belvavan.backyapp.ui

/** Fetches the next page of global face clusters and merges it, dropping duplicate cluster ids. */
internal suspend fun GalleryViewModel.loadMoreGlobalFaceClusters(
    desktopUrl: String,
) {
    _globalFaceClustersLoadingMore.value = true
    // The offset is the number of clusters already held, so the next page starts right after them.
    backupRepository.fetchGlobalFaceClusters(
        desktopUrl = desktopUrl,
        offset = _globalFaceClusters.value.size,
    ).onSuccess { page ->
        _globalFaceClusters.value =
            (_globalFaceClusters.value + page.clusters)
                .distinctBy { it.clusterId }
        // distinctBy keeps the earlier copy of a repeated cluster id.
        _globalFaceClustersHasMore.value = page.hasMore
    }.onFailure {
        // A failed fetch reports no further pages.
        _globalFaceClustersHasMore.value = false
    }
    _globalFaceClustersLoadingMore.value = false
}
