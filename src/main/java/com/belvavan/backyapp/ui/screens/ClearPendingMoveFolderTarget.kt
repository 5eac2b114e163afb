/*
 * Sets the shared pending move-folder target state to null, dropping any folder held there.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.ui.MemorySemanticFolder

internal suspend fun clearPendingMoveFolderTarget(
    pendingMoveFolderTarget: MutableState<MemorySemanticFolder?>
) {
    pendingMoveFolderTarget.value = null
}
