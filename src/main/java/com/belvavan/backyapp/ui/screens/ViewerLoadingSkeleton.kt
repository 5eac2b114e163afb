/*
 * Supplies a Coil SubcomposeAsyncImage loading slot that covers the whole image area with an
 * ImageLoadingSkeleton.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

import com.belvavan.backyapp.ui.components.ImageLoadingSkeleton

internal object ViewerLoadingSkeleton {
    /**
     * The Loading state argument goes unused, so loading progress never alters the skeleton.
     */
    val content: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        {
            ImageLoadingSkeleton(modifier = Modifier.fillMaxSize())
        }

}
