/*
 * Loads one face cluster's media from the desktop and shows it as a search scoped to that folder,
 * clearing the query and filters; onComplete learns whether any matches arrived.
 */
package com.belvavan.backyapp.ui

internal suspend fun GalleryViewModel.showLocalFaceMedia(
    desktopUrl: String,
    folder: String,
    clusterId: Long,
    onComplete: (success: Boolean) -> Unit,
) {
    // In both branches, loading is cleared only after onComplete returns.
    _searchLoading.value = true
    _searchError.value = null
    val result = backupRepository.fetchFaceClusterMedia(desktopUrl, folder, clusterId)
    if (result.isSuccess) {
        val mapped = result.getOrThrow()
        _searchFolder.value = folder
        _searchGlobal.value = false
        _searchActive.value = true
        _searchQuery.value = ""
        _searchFilterMode.value = GalleryViewModel.SearchFilterMode.None
        _faceAlbumFilter.value = null
        _searchResults.value = mapSearchResultsToGallery(mapped, desktopUrl, folder)
        // A successful but empty fetch still activates the search, yet onComplete receives false.
        _searchError.value = if (mapped.isEmpty()) "No matches found" else null
        onComplete(result.getOrThrow().isNotEmpty())
    } else {
        _searchResults.value = emptyList()
        _searchError.value = "Face media failed"
        onComplete(false)
    }
    _searchLoading.value = false
}
