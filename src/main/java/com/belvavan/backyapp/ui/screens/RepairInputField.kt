package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class RepairInputField(
    private val repairInput: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The field always displays repairInput.value and writes each edit straight back to it.
        // Any other write to that state, such as clearing it, therefore shows up here too.
        OutlinedTextField(
            value = repairInput.value,
            onValueChange = remember { { repairInput.value = it } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("kind:filename") },
            placeholder = { Text("e.g. image:IMG_001.jpg or video:clip.mp4") },
        )
    }
}
