/*
 * Shows a remote still at full resolution in one SubcomposeAsyncImage, with no thumbnail and no
 * fade. Loading and error states both show an empty full-size box.
 */
package com.belvavan.backyapp.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.GalleryItem

/**
 * The item must be a GalleryItem.Remote, because the cast that supplies contentDescription throws
 * otherwise.
 */
internal class ImageViewerStillSubcomposeContent(
    private val context: Context,
    private val fullStill: String,
    private val item: GalleryItem,
    private val stillContentScale: ContentScale,
) {
    @Composable
    operator fun invoke() {
        // Coil's crossfade is off, so the image appears at once on success instead of fading in.
        SubcomposeAsyncImage(
            modifier = Modifier.fillMaxSize(),
            model =
            ImageRequest.Builder(context)
                .data(fullStill)
                .crossfade(enable = false)
                .build(),
            contentDescription = (item as GalleryItem.Remote).displayName,
            loading = { Box(Modifier.fillMaxSize()) },
            error = { Box(Modifier.fillMaxSize()) },
            contentScale = stillContentScale,
        )
    }
}
