/*
 * Fetches folder media from the server only for folders whose local cache count is zero.
 */
package com.belvavan.backyapp.ui

suspend fun GalleryViewModel.preloadMissingFolders(validReadOnlyNames: Set<String>, desktopUrl: String) {
    for (folder in validReadOnlyNames) {
        val cachedCount = folderMediaRepository.getCount(folder)
        if (cachedCount == 0) {
            preloadFolderMediaCacheFromServer(folder, desktopUrl)
        }
    }
}
