/*
 * Paints a plain black box over the whole slot; the SubcomposeAsyncImageScope receiver limits
 * calls to Coil SubcomposeAsyncImage content, here its error state.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

@Composable
internal fun SubcomposeAsyncImageScope.ImageViewerBoxError(state: AsyncImagePainter.State.Error) {
    // fillMaxSize comes before background so the black covers the full slot, not a zero-size box.
    Box(Modifier
        .fillMaxSize()
        .background(Color.Black))
}
