/*
 * Builds the body of a bottom sheet for renaming an album, with a title, the album id labelled as
 * the real folder, a single-line name field and Cancel and Rename buttons. The input text and the
 * pending album are state owned by the caller, and this content writes to both. Both buttons clear
 * the input and set the pending album to null, which the caller can use to close the sheet. Rename
 * first hands the album and the trimmed name to the callback.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.ui.theme.GalleryOnSecondary

class RenameAlbumSheetContent(
    private val targetAlbum: Album,
    private val renameAlbumInput: MutableState<String>,
    private val onRenameMemoryAlbum: (Album, String) -> Unit,
    private val pendingRenameAlbum: MutableState<Album?>,
) {
    @Composable
    operator fun invoke(modalBottomSheetScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Rename memory album",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            // Shows the album id as the folder, while the field's placeholder shows the current
            // name.
            Text(
                text = "Real folder: ${targetAlbum.id}",
                color = GalleryOnSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = renameAlbumInput.value,
                onValueChange = { renameAlbumInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                readOnly = false,
                textStyle = MaterialTheme.typography.bodySmall,
                placeholder = { Text(targetAlbum.name) },
                isError = false,
                singleLine = true,
                shape = RoundedCornerShape(10.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel discards the typed name and clears the pending album without calling the
                // rename callback.
                TextButton(onClick = {
                    pendingRenameAlbum.value = null
                    renameAlbumInput.value = ""
                }) {
                    Text("Cancel")
                }
                TextButton(
                    onClick = {
                        // Only a non-blank, trimmed name is applied; the sheet then closes.
                        val newName = renameAlbumInput.value.trim()
                        if (newName.isNotEmpty()) {
                            onRenameMemoryAlbum(targetAlbum, newName)
                            pendingRenameAlbum.value = null
                            renameAlbumInput.value = ""
                        }
                    },
                    enabled = renameAlbumInput.value.trim().isNotEmpty(),
                ) {
                    Text("Rename")
                }
            }
        }
    }

}
