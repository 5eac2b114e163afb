package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.belvavan.backyapp.data.GalleryItem

/** White play glyph on a dark disc, [iconSize] across, drawn over a video thumbnail. */
@Composable
internal fun VideoPlayOverlay(iconSize: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(iconSize)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = "Video",
            tint = Color.White,
            modifier = Modifier.padding(iconSize / 6).size(iconSize * 2 / 3),
        )
    }
}

/** True for an MP4 video: by MIME type for a local item, by file extension for a server item. */
internal fun isMp4Item(item: GalleryItem): Boolean = when (item) {
    is GalleryItem.Local -> item.item.mimeType.equals("video/mp4", ignoreCase = true)
    is GalleryItem.Remote -> item.filename.endsWith(".mp4", ignoreCase = true)
}
