/*
 * Draws one clickable album tile: a rounded square that stacks the cover image, an optional
 * offline-cache badge in the bottom corner and an optional info button in the top corner, with a
 * name line and a count line below it. The cover goes through a Coil request that is downscaled
 * only when asked. The count line shows the camera roll's backed-up totals when stats are given,
 * and the album's item count otherwise. All state comes in as parameters, and clicks are reported
 * back through the callbacks.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.ui.CameraRollDualStats
import com.belvavan.backyapp.ui.components.OfflineCacheFolderBadge
import com.belvavan.backyapp.ui.components.OfflineCacheOverlay
import com.belvavan.backyapp.ui.theme.galleryOnSecondary
import com.belvavan.backyapp.util.resolveCoilModelForThumbnail

/** Thumbnail edge in pixels requested for a cover loaded as a thumbnail (the camera roll's). */
private const val ALBUM_COVER_THUMB_PX = 256

/**
 * One tile of the Pictures grid: square cover, name and a count line. With [overallStats] (the
 * camera roll) the count line tells how much of the phone is backed up, and an info button reports
 * [onCameraRollStatsInfoClick] when that is given. [useThumbnail] loads the cover downscaled,
 * for covers that are full-size phone photos.
 */
@Composable
internal fun AlbumItem(
    album: Album,
    coverUrl: String?,
    useThumbnail: Boolean,
    overallStats: CameraRollDualStats?,
    offlineCacheOverlay: OfflineCacheOverlay?,
    onClick: () -> Unit,
    onCameraRollStatsInfoClick: (() -> Unit)?,
) {
    // The clickable sits on the whole column, so a tap on the name or the count line opens the
    // album just as a tap on the cover does.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // aspectRatio(1f) after fillMaxWidth makes the height equal the width. clip comes before
        // background, so both the dark fill and the image get the 8 dp rounded corners, and the
        // fill shows wherever no image has been drawn.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF1E1E1E)),
        ) {
            // The request is rebuilt on each composition. With useThumbnail, size(256) asks Coil
            // to decode the cover at about 256 px; otherwise no explicit size is put on the
            // request.
            val request = ImageRequest.Builder(LocalContext.current)
                .data(resolveCoilModelForThumbnail(coverUrl))
                .apply { if (useThumbnail) size(ALBUM_COVER_THUMB_PX) }
                .build()
            // Crop scales the cover to cover the whole square and trims the longer side, so covers
            // of any aspect ratio fill the tile.
            AsyncImage(
                model = request,
                contentDescription = album.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Box draws its children in order, so the badge is drawn after the cover and sits on
            // top of it.
            if (offlineCacheOverlay != null) {
                OfflineCacheFolderBadge(
                    overlay = offlineCacheOverlay,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
                )
            }
            // The button depends only on the callback being non-null, not on overallStats, so it
            // can appear without the backed-up count line and the other way round.
            if (onCameraRollStatsInfoClick != null) {
                IconButton(
                    onClick = onCameraRollStatsInfoClick,
                    modifier = Modifier.align(Alignment.TopEnd).size(32.dp),
                ) {
                    Icon(
                        Icons.Outlined.Info,
                        contentDescription = "Camera roll stats",
                        tint = Color.White,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
        // A single line with an ellipsis stops a long name from pushing the count line down.
        Text(
            text = album.name,
            modifier = Modifier.padding(top = 4.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Photos and videos are added together on both sides. For example, 1200 photos and 80
        // videos on the phone, with 1000 and 50 of them backed up, give "1050 / 1280 backed up".
        // Without stats the line is, say, "12 items".
        val countLine = if (overallStats != null) {
            val onPhone = overallStats.phonePhotos + overallStats.phoneVideos
            val backedUp = overallStats.backedUpPhotos + overallStats.backedUpVideos
            "$backedUp / $onPhone backed up"
        } else {
            "${album.itemCount} items"
        }
        // There is no overflow set here, so with maxLines = 1 a line that is too long is clipped
        // rather than ellipsized.
        Text(
            text = countLine,
            color = galleryOnSecondary,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
        )
    }
}
