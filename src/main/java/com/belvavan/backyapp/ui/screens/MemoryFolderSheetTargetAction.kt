/*
 * Callback that, when invoked, sets the shared folder sheet target state to its captured folder,
 * which is never null and replaces any earlier target.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.ui.MemorySemanticFolder

private class MemoryFolderSheetTargetAction(
    private val folder: MemorySemanticFolder,
    private val memoryFolderSheetTarget: MutableState<MemorySemanticFolder?>,
) : () -> Unit {
    override fun invoke() {
        memoryFolderSheetTarget.value = folder
    }
}
