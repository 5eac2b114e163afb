/*
 * Draws one square favorites cell: the picture, a play overlay for items isMp4Item accepts, and an
 * info button in the top-right corner. The picture source depends on the item kind: remote items
 * load the caller's imageSource through resolveCoilModelForThumbnail, and local items load their
 * own content URI. Taps are split between the info button and the rest of the cell.
 */
package com.belvavan.backyapp.ui.screens

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.util.resolveCoilModelForThumbnail

/**
 * One favorite cell: a server item shows [imageSource], a local item its own content URI. The info
 * button in the top corner reports [onInfoClick]; a tap anywhere else reports [onClick].
 */
@Composable
internal fun FavoritesGridItem(
    item: GalleryItem,
    imageSource: String,
    onClick: () -> Unit,
    onInfoClick: () -> Unit,
) {
    // aspectRatio(1f) makes the height equal the grid cell's width; clip comes before background
    // so the surfaceVariant fill, visible while loading or on failure, gets the rounded corners.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // For remote items the item's own URLs are not used here; only imageSource decides what
        // loads.
        AsyncImage(
            model = when (item) {
                is GalleryItem.Remote -> resolveCoilModelForThumbnail(imageSource)
                is GalleryItem.Local -> Uri.parse(item.uri)
            },
            contentDescription = item.displayName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The overlay follows isMp4Item, not the item's isVideo flag as FeedGridItem does.
        if (isMp4Item(item)) {
            VideoPlayOverlay(iconSize = 24.dp, modifier = Modifier.align(Alignment.Center))
        }
        // The button handles its own taps, so a tap on it calls onInfoClick and not the cell's
        // onClick.
        IconButton(
            onClick = onInfoClick,
            modifier = Modifier.align(Alignment.TopEnd).size(32.dp),
        ) {
            // An 18dp icon inside a 32dp touch target, drawn in slightly translucent white over
            // the picture.
            Icon(
                Icons.Outlined.Info,
                contentDescription = "Info",
                tint = Color.White.copy(alpha = 0.85f),
                modifier = Modifier.size(18.dp),
            )
        }
    }
}
