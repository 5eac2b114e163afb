/*
 * Builds the two read-only info dialogs shown from the item and album sheets. Each dialog lays its
 * facts out as a spaced column of text lines and has a single Close button that, like tapping
 * outside, calls onDismiss.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.data.GalleryMediaInfoDetails
import com.belvavan.backyapp.data.normalizeEpochMillis
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The item sheet's Info: the item's name, album and date, its size and dimensions when on the
 * phone, and the camera and location read from its EXIF data ([details] is null while it loads).
 */
@Composable
internal fun MediaInfoDialog(
    item: GalleryItem,
    albumName: String,
    details: GalleryMediaInfoDetails?,
    onDismiss: () -> Unit,
) {
    // The timestamp goes through normalizeEpochMillis before becoming a Date. The device locale
    // sets the month name and the 24-hour time format.
    val date = SimpleDateFormat("d MMMM yyyy, HH:mm", Locale.getDefault()).format(Date(normalizeEpochMillis(item.dateForSorting)))
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(item.displayName) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Album: $albumName")
                Text("Date: $date")
                // Only a local item has a file size and dimensions to show. Any other item shows
                // that it exists only on the PC.
                if (item is GalleryItem.Local) {
                    Text("Size: ${formatDiskSize(item.fileSize)}")
                    // Dimensions appear only when both sides are known and positive. A null or 0
                    // height skips the line.
                    if ((item.width ?: 0) > 0 && (item.height ?: 0) > 0) Text("Dimensions: ${item.width} × ${item.height}")
                } else {
                    Text("Only on your PC")
                }
                // A null details (still loading) and a missing field both read "Unknown".
                Text("Camera: ${details?.cameraLine ?: "Unknown"}")
                Text("Location: ${details?.locationLine ?: "Unknown"}")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

/** The album sheet's Info: the album's name and what it holds. */
@Composable
internal fun AlbumInfoDialog(album: Album, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(album.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${album.itemCount} items: ${album.imageCount} photos, ${album.videoCount} videos")
                // An album size of 0 hides the size line instead of showing an empty size.
                if (album.sizeBytes > 0L) Text("Size: ${formatDiskSize(album.sizeBytes)}")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
