package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Each lambda is created once and held as a field, so every use receives the same instance. The
 * loading and error slots both fill their whole bounds with black, so the image area looks the
 * same whether it is loading or failed.
 */
object GlobalFaceMergesSlots {
    // The back arrow of the header
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
    }

    // Label of a merge's undo button and of the confirm button
    internal val undoLabel: @Composable RowScope.() -> Unit = {
        Text("Undo")
    }

    // Label of the dialog's dismiss button
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    // Title of the undo dialog
    internal val undoDialogTitle: @Composable () -> Unit = {
        Text("Undo this merge?")
    }

    // Text of the undo dialog
    internal val undoDialogText: @Composable () -> Unit = {
        Text("The two people are shown apart again.")
    }

    // Black placeholder while the merged face image is loading
    internal val loadingPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black))
        }

    // Black placeholder when the merged face image fails to load
    internal val errorPlaceholder: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        {
            Box(modifier = Modifier.fillMaxSize().background(Color.Black))
        }

}
