package com.belvavan.backyapp.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.components.ImageLoadingSkeleton
import com.belvavan.backyapp.ui.components.RemoteOnlineMicroThenFullThumbnail
import com.belvavan.backyapp.ui.components.VideoThumbnail

/**
 * One square media cell of the album-detail grid (camera roll and desktop albums).
 *
 * Local items load from their content URI (videos through [VideoThumbnail]). Remote items load
 * micro-then-full thumbnails through [resolveRemoteDisplayUrl]; while offline with Drive signed in,
 * default-folder items come from Drive through [onFetchDriveThumbnail] (filename, folder, result).
 * The top-right badge shows a spinner while the batch backup sends this item, else the backed-up
 * check: green for a local item, yellow for a desktop-only (orphan) one; it is dimmed while a sync
 * runs. [isFlashing] lays a white flash over the cell (jump-to-item highlight).
 */
@Composable
internal fun MediaGridItem(
    item: GalleryItem,
    isOffline: Boolean,
    isBackedUp: Boolean,
    isSyncing: Boolean,
    driveStatus: DriveStatus,
    onFetchDriveThumbnail: (String, String, (ByteArray?) -> Unit) -> Unit,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)?,
    isBackingUp: Boolean,
    isCompleted: Boolean,
    isFlashing: Boolean,
    resolveRemoteDisplayUrl: (GalleryItem.Remote, String) -> String,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .background(Color.White.copy(alpha = 0.05f))
            .combinedClickable(onClick = onClick, onLongClick = onLongPress),
    ) {
        when (item) {
            is GalleryItem.Local -> {
                if (item.isVideo) {
                    VideoThumbnail(
                        uri = item.contentUri,
                        contentDescription = item.displayName,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    SubcomposeAsyncImage(
                        model = item.contentUri,
                        contentDescription = item.displayName,
                        modifier = Modifier.fillMaxSize(),
                        loading = { ImageLoadingSlot(it) },
                        error = { ImageErrorSlot(it) },
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            is GalleryItem.Remote -> {
                // Same rule as the viewer: Drive only offline, signed in, and for the default folder.
                if (isOffline && driveStatus is DriveStatus.Connected && (item.folder == null || item.folder == "default")) {
                    DriveGridThumbnail(item.filename, item.folder ?: "default", onFetchDriveThumbnail)
                } else {
                    RemoteOnlineMicroThenFullThumbnail(
                        item = item,
                        modifier = Modifier.fillMaxSize(),
                        urlMapper = resolveRemoteDisplayUrl,
                    )
                }
            }
        }
        if (item.isVideo) {
            Icon(
                Icons.Default.PlayCircle,
                contentDescription = "Video",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(3.dp)
                    .size(16.dp),
                tint = Color.White,
            )
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(3.dp)
                .alpha(if (isSyncing) 0.5f else 1f),
        ) {
            when {
                isBackingUp -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                isBackedUp || isCompleted -> if (item is GalleryItem.Remote) BackedUpYellowIcon() else BackedUpGreenIcon()
            }
        }
        if (isFlashing) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color.White.copy(alpha = 0.35f)),
            )
        }
    }
}

/** Drive thumbnail of a remote item: skeleton while fetching, cloud-off when Drive has none. */
@Composable
private fun DriveGridThumbnail(
    filename: String,
    folder: String,
    onFetchDriveThumbnail: (String, String, (ByteArray?) -> Unit) -> Unit,
) {
    var state by remember(filename, folder) { mutableStateOf<DriveThumbState>(DriveThumbState.Loading) }
    LaunchedEffect(filename, folder) {
        onFetchDriveThumbnail(filename, folder) { bytes ->
            state = if (bytes != null) DriveThumbState.Loaded(bytes) else DriveThumbState.NotFound
        }
    }
    when (val s = state) {
        DriveThumbState.Loading -> ImageLoadingSkeleton(Modifier.fillMaxSize())
        DriveThumbState.NotFound -> Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.CloudOff, contentDescription = filename, modifier = Modifier.size(18.dp), tint = Color.Gray)
        }
        is DriveThumbState.Loaded -> {
            val bitmap = remember(s) { BitmapFactory.decodeByteArray(s.bytes, 0, s.bytes.size)?.asImageBitmap() }
            if (bitmap != null) {
                Image(bitmap, contentDescription = filename, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // Undecodable bytes look like a failed grid load: a black cell.
                Box(Modifier.fillMaxSize().background(Color.Black))
            }
        }
    }
}
