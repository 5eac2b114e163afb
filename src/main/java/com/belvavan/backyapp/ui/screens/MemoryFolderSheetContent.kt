/*
 * Builds the action sheet for one semantic memory folder: its title, then Rename, Move to… and,
 * depending on the folder, Move up one folder and Delete folder buttons. Every button first clears
 * memoryFolderSheetTarget to close the sheet. Rename and Move to… only record the folder in
 * pending state holders that the caller owns and reads. Move up and Delete call back with
 * folder.id and, when the affected folder is the selected one, move the selection to its parent.
 */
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

/**
 * Holds the shown folder, two id callbacks and five MutableState holders shared with the caller,
 * so writes made here are seen wherever those holders are read.
 */
internal class MemoryFolderSheetContent(
    private val folder: MemorySemanticFolder,
    private val onMoveMemorySemanticFolderUp: (String) -> Unit,
    private val onDeleteMemorySemanticFolder: (String) -> Unit,
    private val memoryFolderSheetTarget: MutableState<MemorySemanticFolder?>,
    private val pendingRenameSemanticFolder: MutableState<MemorySemanticFolder?>,
    private val renameSemanticFolderInput: MutableState<String>,
    private val pendingMoveFolderTarget: MutableState<MemorySemanticFolder?>,
    private val selectedMemoryFolderId: MutableState<String?>
) {
                @Composable
                fun ColumnScope.Content() {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                    text = folder.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White
                )
                // Sets the pending rename target and copies the current title into
                // renameSemanticFolderInput, so the rename input starts out holding the existing
                // name rather than a stale or empty one.
                TextButton(
                    onClick = {
                                            memoryFolderSheetTarget.value = null
                                            pendingRenameSemanticFolder.value = folder
                                            renameSemanticFolderInput.value = folder.title
                    }
                ) {
                                            Text(text = "Rename")
                                        }
                // Only records pendingMoveFolderTarget, leaving the choice of destination to
                // whatever reads that state.
                TextButton(
                    onClick = {
                                            memoryFolderSheetTarget.value = null
                                            pendingMoveFolderTarget.value = folder
                    }
                ) {
                                            Text(text = "Move to…")
                                        }
                // A folder whose parentId is null, empty or only whitespace has nowhere to move up
                // to, so it gets no button.
                if (!folder.parentId.isNullOrBlank()) {
                                            TextButton(
                                                onClick = {
                                                    memoryFolderSheetTarget.value = null
                                                    onMoveMemorySemanticFolderUp(folder.id)
                                                    // Fall back to the parent if this folder was the open one
                                                    if (selectedMemoryFolderId.value == folder.id) {
                                                        // Because of the check above, the selection here is
                                                        // always set to a non-blank parent id.
                                                        selectedMemoryFolderId.value = folder.parentId
                                                    }
                                                }
                                            ) {
                                                Text(text = "Move up one folder")
                                            }
                                        }
                // The comparison ignores case, so createdBy values such as "Mobile" or "MOBILE"
                // show the button, and any other creator does not.
                if (folder.createdBy.equals("mobile", ignoreCase = true)) {
                                            TextButton(
                                                onClick = {
                                                    memoryFolderSheetTarget.value = null
                                                    onDeleteMemorySemanticFolder(folder.id)
                                                    // Fall back to the parent if this folder was the open one
                                                    if (selectedMemoryFolderId.value == folder.id) {
                                                        // Delete has no parentId check, so a selected
                                                        // top-level folder leaves the selection holding its
                                                        // null or blank parentId.
                                                        selectedMemoryFolderId.value = folder.parentId
                                                    }
                                                }
                                            ) {
                                                Text(text = "Delete folder")
                                            }
                                        }
                            }
                        }
}
