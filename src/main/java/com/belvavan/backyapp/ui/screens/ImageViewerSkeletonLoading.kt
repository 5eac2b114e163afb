/*
 * Shows the shared ImageLoadingSkeleton stretched to its whole slot as loading content of a Coil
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
internal fun SubcomposeAsyncImageScope.ImageViewerSkeletonLoading(state: AsyncImagePainter.State.Loading) {
    // fillMaxSize makes the skeleton take the image's full area.
    ImageLoadingSkeleton(Modifier.fillMaxSize())
}
