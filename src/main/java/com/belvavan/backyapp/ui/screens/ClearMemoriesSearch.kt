/*
 * Resets the memories search flag and the selected folder when leaving the memories page;
 * otherwise leaves both unchanged.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState

internal fun clearMemoriesSearch(
    isMemoriesPage: Boolean,
    memoriesSearchActive: MutableState<Boolean>,
    selectedMemoryFolderId: MutableState<String?>
) {
    if (!isMemoriesPage) {
        memoriesSearchActive.value = false
        selectedMemoryFolderId.value = null
    }
}
