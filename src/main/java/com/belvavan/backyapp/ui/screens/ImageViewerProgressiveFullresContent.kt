/*
 * Shows a remote still with a progressive load. The thumbnail is drawn at once, and the
 * full-resolution image crossfades in over it once it loads. Two SubcomposeAsyncImage layers share
 * one alpha value. Coil's success callback for the full image sets a ready flag. That flag drives
 * a 560 ms animation, and its value is passed to ImageViewerSubcomposeStateContent, which draws
 * the full image.
 */
package com.belvavan.backyapp.ui.screens

import android.content.Context
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.GalleryItem

/** Easing of the thumbnail-to-full-resolution crossfade: quick start, gentle finish. */
private val ProgressiveFullresCrossfadeEasing: Easing = FastOutSlowInEasing

/**
 * The item must be a GalleryItem.Remote, because the cast on entry throws otherwise.
 */
internal class ImageViewerProgressiveFullresContent(
    private val item: GalleryItem,
    private val context: Context,
    private val thumbStill: String,
    private val stillContentScale: ContentScale,
    private val fullStill: String,
) {
    @Composable
    operator fun invoke() {
        val filename = (this.item as GalleryItem.Remote).filename
        val folder = this.item.folder
        // Keyed on filename and folder, so the flag goes back to false and the fade restarts when
        // another item is shown. Only a key change resets it.
        var fullReady by remember(filename, folder) { mutableStateOf(false) }
        // Animates from 0 to 1 once the full image succeeds, so the fade starts only after its
        // load state reports success.
        val fullAlpha by animateFloatAsState(
            targetValue = if (fullReady) 1f else 0f,
            animationSpec = tween(
                durationMillis = 560,
                easing = ProgressiveFullresCrossfadeEasing,
            ),
            label = "progressiveCrossfade",
        )
        // The two layers' alphas always add up to 1. For example, at fullAlpha 0.25 the thumbnail
        // is at 0.75.
        val thumbAlpha = 1f - fullAlpha
        // Built again on each recomposition, so each animation frame hands the current fullAlpha
        // to the full-image layer.
        val fullContent = ImageViewerSubcomposeStateContent(
            fullAlpha = fullAlpha,
            stillContentScale = stillContentScale,
        )
        // The black background shows through while both layers are partly transparent or still
        // loading.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Drawn first, so it sits under the full image. Coil's own crossfade is off, so only
            // the alpha animation fades between the two layers.
            SubcomposeAsyncImage(
                model =
                ImageRequest.Builder(context)
                    .data(thumbStill)
                    .crossfade(enable = false)
                    .build(),
                contentDescription = null,
                modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = thumbAlpha },
                loading =
                { Box(Modifier.fillMaxSize()) },
                error =
                { Box(Modifier.fillMaxSize()) },
                contentScale = stillContentScale,
            )
            // Drawn on top of the thumbnail. Its content lambda draws nothing visible until the
            // painter reaches Success.
            SubcomposeAsyncImage(
                model =
                ImageRequest.Builder(context)
                    .data(fullStill)
                    .crossfade(enable = false)
                    .build(),
                contentDescription = this@ImageViewerProgressiveFullresContent.item.displayName,
                modifier = Modifier.fillMaxSize(),
                onState =
                { state ->
                    if (state is AsyncImagePainter.State.Success) {
                        // The flag only ever changes from false to true here, so the fade never
                        // reverses for the same item.
                        fullReady = true
                    }
                },
                contentScale = stillContentScale,
                content =
                { fullContent(this) },
            )
        }
    }
}
