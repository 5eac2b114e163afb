/*
 * Draws a square feed thumbnail with a play overlay for videos. Remote items load their imageUrl
 * through resolveCoilModelForThumbnail and local items their URI, and the request gets groupKey as
 * its memory cache key when one is given. One tap calls onOpen and a long press calls onLongPress.
 */
package com.belvavan.backyapp.ui.screens

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.util.resolveCoilModelForThumbnail

/**
 * Square thumbnail cell of the feed and of the inline memory photos. A non-empty [groupKey] is used
 * as the image's memory cache key, so cells showing the same local item share one bitmap.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FeedGridItem(
    item: GalleryItem,
    groupKey: String,
    onOpen: () -> Unit,
    onLongPress: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remote items load from their imageUrl after resolution, and local items from their uri
    // string parsed to a Uri.
    val data = when (item) {
        is GalleryItem.Remote -> resolveCoilModelForThumbnail(item.imageUrl)
        is GalleryItem.Local -> Uri.parse(item.uri)
    }
    // The black background shows while the image loads, fails, or is cropped short;
    // combinedClickable tells a tap from a long press.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .background(Color.Black)
            .combinedClickable(onClick = onOpen, onLongClick = onLongPress),
        contentAlignment = Alignment.Center,
    ) {
        // An empty groupKey becomes null, so Coil uses its default key taken from the data; a
        // non-empty one makes any request with the same key reuse that cached bitmap.
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(data)
                .memoryCacheKey(groupKey.ifEmpty { null })
                .build(),
            contentDescription = item.displayName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The overlay follows isVideo for both local and remote items.
        if (item.isVideo) {
            VideoPlayOverlay(iconSize = 28.dp, modifier = Modifier.align(Alignment.Center))
        }
    }
}
