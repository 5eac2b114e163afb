/*
 * Renders a Cancel button that closes a dialog by setting a visibility flag, owned by the caller,
 * to false.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DevDismissButton(
    private val showDevTextDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember {
                { showDevTextDialog.value = false }
            },
        ) {
            Text("Cancel")
        }
    }
}
