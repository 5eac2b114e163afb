package com.belvavan.backyapp

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belvavan.backyapp.ui.GalleryViewModel

@Composable
fun RegisterDeviceButton(viewModel: GalleryViewModel) {
    TextButton(
        onClick = remember(viewModel) {
            {
                viewModel.registerAsNewDevice()
            }
        },
        content = mainActivityLambda1,
    )
}
