/*
 * Builds the action menu for one memory album inside a bottom sheet and turns each tapped action
 * into writes to state the caller owns. Every button first sets the menu target to null, then
 * either stores the album in another MutableState (rename, info, add to folder) or calls the
 * removal callback with the selected folder's id. Which folder actions appear depends on whether a
 * folder is selected and whether it has child folders. The private setters only write values; any
 * reaction comes from wherever those states are read.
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

import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.ui.MemorySemanticFolder

/** Bottom sheet content listing the actions available for a memory album. */
internal class MemoryAlbumMenuSheetContent(private val targetAlbum: Album,
    private val selectedMemoryFolder: MemorySemanticFolder?,
    private val childMemoryFolders: List<MemorySemanticFolder>,
    private val onRemoveMemoryAlbumFromFolder: (Album, String) -> Unit,
    private val memoryAlbumMenuTarget: MutableState<Album?>,
    private val pendingRenameAlbum: MutableState<Album?>,
    private val renameAlbumInput: MutableState<String>,
    private val memoryAlbumInfoTarget: MutableState<Album?>,
    private val pendingAddAlbumToFolder: MutableState<Album?>
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Constructor values are copied into locals so the click lambdas capture plain vals, and
        // the captured non-null folder can be used directly inside the remove handler.
        val album = targetAlbum
        val folder = selectedMemoryFolder
        val childFolders = childMemoryFolders
        val remove = onRemoveMemoryAlbumFromFolder
        val menuTarget = memoryAlbumMenuTarget
        val renameTarget = pendingRenameAlbum
        val renameInput = renameAlbumInput
        val infoTarget = memoryAlbumInfoTarget
        val addToFolder = pendingAddAlbumToFolder
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(album.name, color = Color.White, style = MaterialTheme.typography.titleMedium)
            // Marks the album for renaming and prefills the input with its current name, so the
            // rename field starts from the existing text.
            TextButton(
                onClick = {
                    setMemoryAlbumMenuTarget(menuTarget, null)
                    setPendingRenameAlbum(renameTarget, album)
                    setRenameAlbumInput(renameInput, album.name)
                },
                content = { Text("Rename") }
            )
            TextButton(
                onClick = {
                    setMemoryAlbumMenuTarget(menuTarget, null)
                    setMemoryAlbumInfoTarget(infoTarget, album)
                },
                content = { Text("Info") }
            )
            // With a folder selected and no child folders, the menu shows only Rename, Info and
            // Remove from folder.
            if (folder != null) {
                if (childFolders.isNotEmpty()) {
                    TextButton(
                        onClick = {
                            setMemoryAlbumMenuTarget(menuTarget, null)
                            setPendingAddAlbumToFolder(addToFolder, album)
                        },
                        content = { Text("Add to folder") }
                    )
                }
                TextButton(
                    onClick = {
                        setMemoryAlbumMenuTarget(menuTarget, null)
                        remove(album, folder.id)
                    },
                    content = { Text("Remove from folder") }
                )
            } else {
                // With no folder selected there is nothing to remove from, so only the add action
                // is offered.
                TextButton(
                    onClick = {
                        setMemoryAlbumMenuTarget(menuTarget, null)
                        setPendingAddAlbumToFolder(addToFolder, album)
                    },
                    content = { Text("Add to folder") }
                )
            }
        }
    }

    /**
     * Each setter writes to the given state; Compose recomposes whatever reads that state.
     */
    private fun setMemoryAlbumMenuTarget(menuTarget: MutableState<Album?>, it: Album?) {
        menuTarget.value = it
    }

    private fun setPendingRenameAlbum(renameTarget: MutableState<Album?>, it: Album?) {
        renameTarget.value = it
    }

    private fun setRenameAlbumInput(renameInput: MutableState<String>, it: String) {
        renameInput.value = it
    }

    private fun setMemoryAlbumInfoTarget(infoTarget: MutableState<Album?>, it: Album?) {
        infoTarget.value = it
    }

    private fun setPendingAddAlbumToFolder(addToFolder: MutableState<Album?>, it: Album?) {
        addToFolder.value = it
    }
}
