/*
 * Callback that passes its captured semantic folder to the folder open function when invoked.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.ui.MemorySemanticFolder

private class OpenMemoryFolderAction(
    private val openMemoryFolder: (MemorySemanticFolder) -> Unit,
    private val folder: MemorySemanticFolder,
) : () -> Unit {
    override fun invoke() {
        openMemoryFolder(folder)
    }
}
