/*
 * Shows the shared loading skeleton while a pager image is still loading through Coil.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.belvavan.backyapp.ui.components.ImageLoadingSkeleton

@Composable
internal fun SubcomposeAsyncImageScope.PagerImageLoadingSlot(state: AsyncImagePainter.State.Loading) {
    // fillMaxSize makes the skeleton cover the whole page area rather than only its own intrinsic
    // size.
    ImageLoadingSkeleton(Modifier.fillMaxSize())
}
