package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belvavan.backyapp.ui.MemorySemanticFolder
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * Lists the folders at one level that sourceFolder can be moved into, with one button per valid
 * target.
 */
internal class MoveFolderSheetContent(
    private val sourceFolder: MemorySemanticFolder,
    private val selectedMemoryFolder: MemorySemanticFolder?,
    private val childMemoryFolders: List<MemorySemanticFolder>,
    private val rootMemoryFolders: List<MemorySemanticFolder>,
    private val descendantsByFolderId: Map<String, Set<String>>,
    private val onMoveMemorySemanticFolderToParent: (String, String) -> Unit,
    private val pendingMoveFolderTarget: MutableState<MemorySemanticFolder?>,
    private val selectedMemoryFolderId: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "Move \"${sourceFolder.title}\" into folder",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            // A folder can't be moved into itself or into one of its own descendants.
            val options = if (selectedMemoryFolder != null) {
                // Only the level being viewed is offered: the selected folder's children, or the
                // roots when nothing is selected. A source with no entry in descendantsByFolderId
                // is treated as having no descendants.
                childMemoryFolders
            } else {
                rootMemoryFolders
            }.filter { f ->
                f.id != sourceFolder.id && f.id !in (descendantsByFolderId[sourceFolder.id].orEmpty())
            }
            // Empty when the level holds nothing, or only the source and its descendants.
            if (options.isEmpty()) {
                Text(
                    "No valid folders in this level.",
                    color = galleryOnSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // Each click requests the move, then clears the pending target.
                options.forEach { target ->
                    TextButton(
                        onClick = {
                            onMoveMemorySemanticFolderToParent(sourceFolder.id, target.id)
                            pendingMoveFolderTarget.value = null
                            if (selectedMemoryFolderId.value == sourceFolder.id) {
                                // If the moved folder was selected, the selection follows to its
                                // new parent.
                                selectedMemoryFolderId.value = target.id
                            }
                        },
                    ) {
                        MoveFolderButtonLabel(target)
                    }
                }
            }
        }
    }
}

/** Label of one move-target button: the target folder's title. */
@Composable
internal fun MoveFolderButtonLabel(target: MemorySemanticFolder) {
    Text(target.title, color = Color.White)
}
