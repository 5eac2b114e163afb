/*
 * Calls migrateSharedPrefsToRoomIfNeeded, then loads the cached gallery of each server folder not
 * named default.
 */
package com.belvavan.backyapp.ui

internal class LoadAllCachedFolderGalleriesAction(private val viewModel: GalleryViewModel) {
    suspend operator fun invoke() {
        viewModel.migrateSharedPrefsToRoomIfNeeded()
        viewModel._serverFolders.value
            .filter { it.name != "default" }
            .forEach { viewModel.loadFolderGalleryFromCache(it.name) }
    }
}
