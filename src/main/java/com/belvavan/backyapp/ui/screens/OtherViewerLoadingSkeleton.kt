/*
 * Supplies a Coil SubcomposeAsyncImage loading slot that fills the whole image area with an
 * ImageLoadingSkeleton.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import com.belvavan.backyapp.ui.components.ImageLoadingSkeleton

internal object OtherViewerLoadingSkeleton {
    /**
     * Ignores the Loading state it receives, so the skeleton never changes while loading.
     */
    val content: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        {
            ImageLoadingSkeleton(modifier = Modifier.fillMaxSize())
        }

}
