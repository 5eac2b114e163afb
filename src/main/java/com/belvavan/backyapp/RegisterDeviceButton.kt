/*
 * Shows a text button that asks the view model to register this device as a new one. Its label is
 * a shared top-level lambda.
 */
package com.belvavan.backyapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belvavan.backyapp.ui.GalleryViewModel

/** The label of [RegisterDeviceButton]. */
internal val registerDeviceButtonLabel: @Composable RowScope.() -> Unit = { Text("Register as new device") }

@Composable
fun RegisterDeviceButton(viewModel: GalleryViewModel) {
    TextButton(
        onClick = remember(viewModel) {
            {
                viewModel.registerAsNewDevice()
            }
        },
        content = registerDeviceButtonLabel,
    )
}
