/*
 * Draws one grid cell in which the isAlbum flag decides two things: which square picture is drawn
 * and whether a count line appears under the title. The cell keeps no state. A tap and a long
 * press anywhere on the whole cell go to the two callbacks. An album picks its cover from
 * previewUris itself, while a folder passes the whole list to the shared folder icon.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoAlbum
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.belvavan.backyapp.ui.components.ExplorerStyleMemoryFolderIcon
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * One child cell in the album-detail grid, above the media. An album ([isAlbum]) shows its first
 * preview as a square photo; a folder shows the folder icon with up to two preview cards and its
 * album count ([photoCount]). The title sits below either.
 */
@Composable
internal fun ChildFolderGridItem(
    title: String,
    photoCount: Int,
    isAlbum: Boolean,
    previewUris: List<String>,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
) {
    // The click handler covers the whole column, so the title and count lines react to taps and
    // long presses just like the picture.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Full width with a 1:1 aspect ratio makes the picture area as tall as it is wide, so
        // pictures in one grid row line up whatever the image sizes.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            contentAlignment = Alignment.Center,
        ) {
            if (isAlbum) {
                // Blank entries are skipped: ["", "a"] gives "a", and an empty or all-blank list
                // gives null, which leads to the album icon below.
                val cover = previewUris.firstOrNull { it.isNotBlank() }
                // Clipping comes before the background, so both the faint tint and the image get
                // the rounded corners. The tint shows through while the image is loading.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White.copy(alpha = 0.08f)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (cover != null) {
                        // Crop fills the square and trims the longer side. ImageLoadingSlot shows
                        // while the image loads, and ImageErrorSlot replaces it if loading fails.
                        SubcomposeAsyncImage(
                            model = cover,
                            contentDescription = title,
                            modifier = Modifier.fillMaxSize(),
                            loading = { ImageLoadingSlot(it) },
                            error = { ImageErrorSlot(it) },
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // This placeholder icon appears only when the album has no usable preview
                        // URI.
                        Icon(
                            Icons.Default.PhotoAlbum,
                            contentDescription = title,
                            modifier = Modifier.size(28.dp),
                            tint = galleryOnSecondary,
                        )
                    }
                }
            } else {
                // Unlike the album branch, the list is passed unfiltered, blank entries included,
                // and the folder icon decides what to draw from it.
                ExplorerStyleMemoryFolderIcon(coverUris = previewUris, title = title)
            }
        }
        // A long title is cut to one line with an ellipsis instead of wrapping.
        Text(
            text = title,
            modifier = Modifier.padding(top = 2.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only folders show a count, so an album never shows photoCount. The text uses the
        // singular only for exactly 1: 1 gives "1 album", while 0 gives "0 albums" and 5 gives "5
        // albums".
        if (!isAlbum) {
            Text(
                text = if (photoCount == 1) "1 album" else "$photoCount albums",
                color = galleryOnSecondary,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
            )
        }
    }
}
