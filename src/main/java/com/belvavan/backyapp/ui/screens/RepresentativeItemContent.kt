/*
 * Draws one cell of a lazy grid of representative faces. The item at the given index is drawn as a
 * square, rounded, clickable box. The box is filled with the item's thumbnail, which Coil loads
 * asynchronously. A tap passes the representative to the select callback.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.FaceRepresentative

internal class RepresentativeItemContent(
    private val items: List<Any?>,
    private val onSelect: (FaceRepresentative) -> Unit
) {
@Composable
operator fun invoke(scope: LazyGridItemScope, index: Int) {
    // The list must hold a FaceRepresentative at this index; any other value, including null,
    // makes the cast throw.
    val representative = items[index] as FaceRepresentative
    // Clip comes before clickable so the ripple stays inside the rounded shape, and
    // aspectRatio(1f) makes the height equal to the full width.
    val itemModifier = Modifier
        .fillMaxWidth()
        .aspectRatio(1f)
        .clip(MaterialTheme.shapes.medium)
        .clickable { onSelect(representative) }
    Box(
        modifier = itemModifier,
        contentAlignment = Alignment.TopStart
    ) {
        SubcomposeAsyncImage(
            modifier = Modifier.fillMaxSize(),
            model = ImageRequest.Builder(LocalContext.current)
                .data(representative.thumbnailUrl)
                .size(400, 400)
                .build(),
            contentDescription = "Representative face",
            loading = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                )
            },
            error = {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                )
            },
            contentScale = ContentScale.Crop
        )
    }
}
}
