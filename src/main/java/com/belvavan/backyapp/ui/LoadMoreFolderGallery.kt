package com.belvavan.backyapp.ui

/** Appends the next page of the given folder's gallery. */
private suspend fun GalleryViewModel.loadMoreFolderGallery(folder: String) {
    // The folder string is passed on unchanged as the page key.
    appendNextFolderGalleryPage(folder)
}
