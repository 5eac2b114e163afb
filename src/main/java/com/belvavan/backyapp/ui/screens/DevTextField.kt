/*
 * Renders a full-width outlined text field bound to a caller-owned string state, so any composable
 * holding the same state sees each edit.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class DevTextField(
    private val devTextInput: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Remembered once, so the same lambda writes every edit straight into the shared state,
        // and that state drives the displayed value.
        val onValueChange = remember<(String) -> Unit> {
            { devTextInput.value = it }
        }
        OutlinedTextField(
            value = devTextInput.value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Text to send") },
            maxLines = 6,
            minLines = 3,
        )
    }
}
