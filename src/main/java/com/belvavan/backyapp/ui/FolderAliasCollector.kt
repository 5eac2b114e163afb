/*
 * Handles each emitted alias list in order: it maps the aliases by folder and publishes the map,
 * reapplies it to the current server folder list, then saves that list.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.FolderAlias
import kotlinx.coroutines.flow.FlowCollector

internal class FolderAliasCollector(
    private val viewModel: GalleryViewModel,
) : FlowCollector<List<FolderAlias>> {
    override suspend fun emit(value: List<FolderAlias>) {
        // If two aliases share a folder, the later one wins.
        val map = value.associateBy { it.folder }
        viewModel._folderAliases.value = map
        val rawList = viewModel._serverFolders.value
        viewModel._serverFolders.value = viewModel.applyLocalFolderAliases(rawList, map)
        viewModel.saveCachedServerFolders(viewModel._serverFolders.value)
    }
}
