/*
 * Shows a modal bottom sheet for renaming a semantic folder whenever the pending-folder state
 * holds a folder, and hides it when that state becomes null. The caller owns both states and
 * passes them in as MutableState, so it seeds the input text and decides what dismissal does. Save
 * trims the input, sends the folder id and trimmed name to onRenameSemanticFolder, and then clears
 * the pending folder.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.MemorySemanticFolder
import kotlin.text.trim

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AlbumDetailScreenBottomSheet(
    pendingRenameSemanticFolderState: MutableState<MemorySemanticFolder?>,
    renameSemanticFolderInputState: MutableState<String>,
    onRenameSemanticFolder: (String, String) -> Unit,
    onDismiss: () -> Unit,
    sheetState: SheetState,
) {
    var pendingRenameSemanticFolder by pendingRenameSemanticFolderState
    var renameInput by renameSemanticFolderInputState
    // Copying the delegated value into a local val lets the non-null smart cast hold inside the
    // click lambdas, so Save uses the folder captured at this composition.
    val folder = pendingRenameSemanticFolder
    if (folder != null) {
        // A swipe or outside tap only calls onDismiss and does not clear the pending folder here,
        // so the sheet stays unless the caller clears that state.
        ModalBottomSheet(
            onDismissRequest = { onDismiss() },
            sheetState = sheetState,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Rename folder", color = Color.White, style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = renameInput,
                    onValueChange = { renameInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Folder name") },
                    singleLine = true,
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Cancel clears only the pending folder, and the typed text stays in the
                    // caller's input state.
                    TextButton(onClick = { pendingRenameSemanticFolder = null }) { Text("Cancel") }
                    // Save is enabled only for non-blank input, so "  Trips " is saved as "Trips"
                    // while "   " leaves the button disabled. The check inside onClick repeats
                    // that guard before calling onRenameSemanticFolder.
                    TextButton(
                        onClick = {
                            val trimmed = renameInput.trim()
                            if (trimmed.isNotEmpty()) {
                                onRenameSemanticFolder(folder.id, trimmed)
                                pendingRenameSemanticFolder = null
                            }
                        },
                        enabled = renameInput.trim().isNotEmpty(),
                    ) { Text("Save") }
                }
            }
        }
    }
}
