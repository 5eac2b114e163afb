/*
 * Decides what the full-resolution layer of a SubcomposeAsyncImage draws, based on the painter's
 * current load state. Only a successful load draws the image, faded by the alpha it was given.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope

/**
 * fullAlpha is fixed for each instance, so the caller passes a new instance whenever the fade
 * value changes.
 */
internal class ImageViewerSubcomposeStateContent(
    private val fullAlpha: Float,
    private val stillContentScale: ContentScale,
) {
    @Composable
    operator fun invoke(scope: SubcomposeAsyncImageScope) {
        // Every state other than Success draws an empty full-size box, so the thumbnail beneath
        // stays visible.
        when (scope.painter.state) {
            is AsyncImagePainter.State.Success -> {
                // The alpha is applied in graphicsLayer, so the fade changes only how the layer is
                // drawn, not its layout.
                scope.SubcomposeAsyncImageContent(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = fullAlpha },
                    contentScale = stillContentScale,
                )
            }

            is AsyncImagePainter.State.Error -> {
                Box(Modifier.fillMaxSize())
            }

            else -> {
                Box(Modifier.fillMaxSize())
            }
        }
    }
}
