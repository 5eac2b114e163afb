/*
 * Clears the stored selection when the effective folder id matches no folder in the list.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.ui.MemorySemanticFolder

internal suspend fun clearSelectedMemoryFolderIfMissing(
    effectiveSelectedMemoryFolderId: String?,
    memoryFolders: List<MemorySemanticFolder>,
    selectedMemoryFolderId: MutableState<String?>
) {
    if (effectiveSelectedMemoryFolderId == null) return
    // An empty folder list clears any non-null effective selection.
    if (memoryFolders.none { it.id == effectiveSelectedMemoryFolderId }) {
        selectedMemoryFolderId.value = null
    }
}
