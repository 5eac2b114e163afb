/*
 * Shows the shared loading skeleton while a Coil subcomposed image is still loading.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.belvavan.backyapp.ui.components.ImageLoadingSkeleton

@Composable
internal fun SubcomposeAsyncImageScope.ImageLoadingSlot(state: AsyncImagePainter.State.Loading) {
    // fillMaxSize makes the skeleton cover the whole space given to the image rather than only its
    // own intrinsic size.
    ImageLoadingSkeleton(Modifier.fillMaxSize())
}
