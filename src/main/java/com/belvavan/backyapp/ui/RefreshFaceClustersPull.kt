package com.belvavan.backyapp.ui

/** Classifies the pull-refresh session, then loads face clusters for [folder] via [BackupRepository.fetchFaceClusters]; failures yield an empty list. */
suspend fun GalleryViewModel.refreshFaceClustersPull(folder: String) {
    _faceClustersLoading.value = true
    try {
        when (classifyPullRefreshSession()) {
            GalleryViewModel.PullRefreshSessionCheck.SoftOk -> healthWake.trySend(Unit)
            GalleryViewModel.PullRefreshSessionCheck.NeedFullReconnect -> fullReconnectLikeRestart()
            GalleryViewModel.PullRefreshSessionCheck.DeviceDropped -> {}
        }
        // Read after the session step so a reconnect's newly discovered desktop is used; with
        // none, clusters become empty.
        val url = _discoveredDesktop.value?.url()
        _faceClusters.value = if (url != null) {
            backupRepository.fetchFaceClusters(url, folder).getOrElse { emptyList() }
        } else {
            emptyList()
        }
    } finally {
        // Clears the flag even if reconnecting or fetching throws.
        _faceClustersLoading.value = false
    }
}
