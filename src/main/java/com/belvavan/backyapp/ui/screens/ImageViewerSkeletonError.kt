/*
 * Shows the shared ImageLoadingSkeleton stretched to its whole slot as error content of a Coil
 * SubcomposeAsyncImage.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.belvavan.backyapp.ui.components.ImageLoadingSkeleton

@Composable
internal fun SubcomposeAsyncImageScope.ImageViewerSkeletonError(state: AsyncImagePainter.State.Error) {
    // Matches the loading variant, so a failed load looks like one still in progress.
    ImageLoadingSkeleton(Modifier.fillMaxSize())
}
