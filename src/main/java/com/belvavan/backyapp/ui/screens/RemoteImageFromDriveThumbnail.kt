package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.belvavan.backyapp.ui.components.ImageLoadingSkeleton

/**
 * Asks once per filename and folder for the item's Drive thumbnail. The fetch callback takes the
 * folder as text, so a missing folder goes as "default"; with no fetch callback there is nothing
 * to show.
 */
@Composable
private fun rememberDriveThumbState(
    filename: String,
    folder: String?,
    onFetchDriveThumbnail: ((String, String, (ByteArray?) -> Unit) -> Unit)?,
): DriveThumbState {
    var state by remember(filename, folder) { mutableStateOf<DriveThumbState>(DriveThumbState.Loading) }
    LaunchedEffect(filename, folder) {
        if (onFetchDriveThumbnail == null) {
            state = DriveThumbState.NotFound
        } else {
            onFetchDriveThumbnail(filename, folder ?: "default") { bytes ->
                state = if (bytes != null) DriveThumbState.Loaded(bytes) else DriveThumbState.NotFound
            }
        }
    }
    return state
}

/**
 * Full-page stand-in for an offline Drive item while its full-resolution copy is missing: the Drive
 * thumbnail, fitted to the page.
 */
@Composable
internal fun RemoteImageFromDriveThumbnail(
    filename: String,
    folder: String?,
    onFetchDriveThumbnail: ((String, String, (ByteArray?) -> Unit) -> Unit)?,
) {
    when (val state = rememberDriveThumbState(filename, folder, onFetchDriveThumbnail)) {
        is DriveThumbState.Loading -> ImageLoadingSkeleton(Modifier.fillMaxSize())
        is DriveThumbState.NotFound -> Box(Modifier.fillMaxSize().background(Color.Black))
        is DriveThumbState.Loaded -> AsyncImage(
            model = state.bytes,
            contentDescription = filename,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Filmstrip cell content for an offline Drive item: its Drive thumbnail, cropped to the cell, with
 * the strip's small spinner while loading and a grey image icon when Drive has none.
 */
@Composable
internal fun RemoteThumbnailStripFromDrive(
    filename: String,
    folder: String?,
    onFetchDriveThumbnail: (String, String, (ByteArray?) -> Unit) -> Unit,
) {
    when (val state = rememberDriveThumbState(filename, folder, onFetchDriveThumbnail)) {
        is DriveThumbState.Loading -> Box(Modifier.fillMaxSize().background(Color.DarkGray.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Color.White, strokeWidth = 1.dp) }
        is DriveThumbState.NotFound -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Icon(Icons.Filled.Image, null, tint = Color.Gray) }
        is DriveThumbState.Loaded -> AsyncImage(
            model = state.bytes,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
