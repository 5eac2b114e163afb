/*
 * Feeds the alias table's updates into FolderAliasCollector, suspending while the flow emits.
 */
package com.belvavan.backyapp.ui

internal class FolderAliasSync(
    private val viewModel: GalleryViewModel,
) {
    suspend operator fun invoke() {
        viewModel.folderAliasDao.observeAll().collect(FolderAliasCollector(viewModel))
    }
}
