package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.ui.components.ExplorerStyleMemoryFolderIcon
import com.belvavan.backyapp.ui.components.OfflineCacheOverlay
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * Memory folder tile of the Albums page: folder art with up to two previews, title, optional
 * subtitle, then one line each for the album count, the photo/video counts and the total size (lines
 * whose value is missing are left out). The ⋮ button reports [onMoreClick].
 */
@Composable
internal fun MemoryFolderTile(
    title: String,
    subtitle: String?,
    previewUris: List<String>,
    offlineCacheOverlay: OfflineCacheOverlay?,
    subFolderCount: Int,
    totalSizeLabel: String?,
    statsLabel: String?,
    onClick: () -> Unit,
    onMoreClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            ExplorerStyleMemoryFolderIcon(
                coverUris = previewUris,
                title = title,
                offlineCacheOverlay = offlineCacheOverlay,
            )
            IconButton(
                onClick = onMoreClick,
                modifier = Modifier.align(Alignment.TopEnd).size(32.dp),
            ) {
                Icon(Icons.Filled.MoreVert, contentDescription = "More", tint = Color.White)
            }
        }
        MemoryTileLabels(
            title = title,
            lines = listOfNotNull(
                subtitle,
                subFolderCount.takeIf { it > 0 }?.let { "$it albums" },
                statsLabel,
                totalSizeLabel,
            ),
        )
    }
}

/**
 * Album tile of the Albums page, in the same folder art. A long press reports [onLongClick].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MemoryAlbumFolderTile(
    album: Album,
    displayUris: List<String>,
    offlineCached: OfflineCacheOverlay?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(1f)) {
            ExplorerStyleMemoryFolderIcon(
                coverUris = displayUris,
                title = album.name,
                offlineCacheOverlay = offlineCached,
            )
        }
        MemoryTileLabels(title = album.name, lines = listOf("${album.itemCount} items"))
    }
}

/** Title in white, then each line in the secondary colour, all on one line each. */
@Composable
private fun MemoryTileLabels(title: String, lines: List<String>) {
    Text(
        text = title,
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    lines.forEach { line ->
        Text(
            text = line,
            color = galleryOnSecondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
