/*
 * Renders one 48dp filmstrip cell for a gallery item and picks its image source by item kind and
 * connectivity. Local items show either a video frame or the image at their uri. Remote items
 * either go through the Drive thumbnail fetch callback or load the URL returned by
 * resolveRemoteDisplayUrl. The selected cell gets a translucent white background, and the whole
 * cell is clickable. Both image loaders use the same small spinner while loading and a gray image
 * icon on error.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.components.VideoThumbnail

/**
 * Thumbnail cell for one gallery item in the viewer's filmstrip; tapping it calls [onClick], which
 * moves the pager to that item's page.
 */
@Composable
internal fun FilmstripThumbnail(
    item: GalleryItem,
    isSelected: Boolean,
    driveStatus: DriveStatus,
    isOffline: Boolean,
    onFetchDriveThumbnail: (String, String, (ByteArray?) -> Unit) -> Unit,
    resolveRemoteDisplayUrl: (GalleryItem.Remote, String) -> String,
    onClick: () -> Unit,
) {
                                val galleryItem = item
                                val isCurrentPage =
                                    isSelected
                                // The cell is clipped before the background is applied, so the
                                // highlight follows the 4dp rounded corners. It sits behind the
                                // content, so an opaque cropped image covers it, while the
                                // half-transparent loading box and the error icon let it show
                                // through.
                                val thumbModifier =
                                    Modifier
                                        .size(48.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .then(
                                            if (isCurrentPage) Modifier.background(Color.White.copy(alpha = 0.3f))
                                            else Modifier
                                        )
                                // clickable is added after size and clip, so the touch area is the
                                // clipped 48dp square.
                                Box(
                                    modifier = thumbModifier.clickable(onClick = onClick),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Smart casting on galleryItem gives the branches typed access
                                    // to Local.item or Remote's filename, folder and thumbnailUrl.
                                    when (galleryItem) {
                                        is GalleryItem.Local -> {
                                            // This shadows the item parameter: from here on, item
                                            // means the wrapped local media entry, not the
                                            // GalleryItem.
                                            val item = galleryItem.item
                                            // Videos get a frame from VideoThumbnail, and images
                                            // are loaded by Coil directly from their uri.
                                            if (item.isVideo) {
                                                VideoThumbnail(
                                                    uri = item.uri,
                                                    contentDescription = null,
                                                    modifier = Modifier.fillMaxSize(),
                                                    scale = ContentScale.Crop
                                                )
                                            } else {
                                                // Coil shows the loading slot until the request
                                                // finishes and the error slot if it fails. Crop
                                                // fills the square and trims the longer side.
                                                SubcomposeAsyncImage(
                                                    model = item.uri,
                                                    contentDescription = null,
                                                    modifier = Modifier.fillMaxSize(),
                                                    loading = { Box(Modifier.fillMaxSize().background(Color.DarkGray.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Color.White, strokeWidth = 1.dp) } },
                                                    error = { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Icon(Icons.Filled.Image, null, tint = Color.Gray) } },
                                                    contentScale = ContentScale.Crop
                                                )
                                            }
                                        }
                                        is GalleryItem.Remote -> {
                                            // The Drive path is taken only when the app is
                                            // offline, Drive is Connected, and the folder is null
                                            // or "default". For example, an offline item in folder
                                            // "trips" still takes the URL branch.
                                            if (isOffline && driveStatus is DriveStatus.Connected && (galleryItem.folder == null || galleryItem.folder == "default")) {
                                                // The filename and folder are passed through
                                                // unchanged. The fetch callback takes two strings
                                                // plus a callback that receives the bytes or null.
                                                RemoteThumbnailStripFromDrive(
                                                    filename = galleryItem.filename,
                                                    folder = galleryItem.folder,
                                                    onFetchDriveThumbnail = onFetchDriveThumbnail
                                                )
                                            } else {
                                                // The resolver gets both the item and its
                                                // thumbnailUrl and returns the address that Coil
                                                // actually loads, so any rewriting of the address
                                                // happens in the caller.
                                                val displayUrl = resolveRemoteDisplayUrl(galleryItem, galleryItem.thumbnailUrl)
                                                SubcomposeAsyncImage(
                                                    model = displayUrl,
                                                    contentDescription = null,
                                                    modifier = Modifier.fillMaxSize(),
                                                    loading = { Box(Modifier.fillMaxSize().background(Color.DarkGray.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(12.dp), color = Color.White, strokeWidth = 1.dp) } },
                                                    error = { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Icon(Icons.Filled.Image, null, tint = Color.Gray) } },
                                                    contentScale = ContentScale.Crop
                                                )
                                            }
                                        }
                                    }
                                }
}
