/*
 * Renders a Send button for a dialog. When pressed, it passes the current input to a callback,
 * then hides the dialog and empties the input, working only through state objects shared with the
 * caller.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class DevSendTextButton(
    private val onDevSendTextToDesktop: (String) -> Unit,
    private val devTextInput: MutableState<String>,
    private val showDevTextDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Keyed only on the callback, so a new callback rebuilds the lambda while new state
        // objects do not.
        val onClick = remember(onDevSendTextToDesktop) {
            { sendDevText(onDevSendTextToDesktop, devTextInput, showDevTextDialog) }
        }
        TextButton(
            onClick = onClick,
            enabled = devTextInput.value.isNotBlank(),
        ) {
            Text("Send")
        }
    }

    // Sends the typed text, closes the dialog and clears the input; blank input is ignored.
    private fun sendDevText(
        onSend: (String) -> Unit,
        input: MutableState<String>,
        showDialog: MutableState<Boolean>,
    ) {
        if (input.value.isNotBlank()) {
            onSend(input.value)
            showDialog.value = false
            input.value = ""
        }
    }
}
