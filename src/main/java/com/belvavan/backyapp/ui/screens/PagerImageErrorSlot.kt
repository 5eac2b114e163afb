/*
 * Renders the error slot of a Coil subcomposed image in the pager as a plain black box.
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
internal fun SubcomposeAsyncImageScope.PagerImageErrorSlot(state: AsyncImagePainter.State.Error) {
    // The Box has no content, so without fillMaxSize it would shrink to nothing and the black
    // background would not cover the page.
    Box(Modifier.fillMaxSize().background(Color.Black))
}
