/*
 * Renders one album cell of a lazy grid by its index. It casts the item to Album and builds an
 * offline-cache overlay only for the camera-roll album, and only when dual stats are present. It
 * then passes the cover, stats, overlay and remembered click actions to AlbumItem. The camera roll
 * uses the single coverUri with thumbnail loading, while other albums look up their cover in
 * folderCoverUris by id.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.OfflineCacheCameraRollOrphanCoverage
import com.belvavan.backyapp.ui.CameraRollDualStats
import com.belvavan.backyapp.ui.components.OfflineCacheOverlay
import com.belvavan.backyapp.ui.offlineCacheItemTarget
import com.belvavan.backyapp.ui.offlineCacheVideoTarget

internal class AlbumsGridItemContent(
    private val items: List<Any?>,
    private val cameraRollDualStats: CameraRollDualStats?,
    private val coverUri: String?,
    private val folderCoverUris: Map<String, String>,
    private val onAlbumClick: (Album) -> Unit,
    private val offlineCacheEnabled: Boolean,
    private val offlineCacheCameraRollOrphanCoverage: OfflineCacheCameraRollOrphanCoverage,
    private val showCameraRollStatsInfo: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws ClassCastException if the item at index is not an Album, so items must hold only
        // albums.
        val album = items[index] as Album
        val isCameraRoll = album.id == "camera"
        // Offline cache targets only exist for the camera roll album
        val targets = if (isCameraRoll && cameraRollDualStats != null) {
            cameraRollDualStats.offlineCacheItemTarget() to cameraRollDualStats.offlineCacheVideoTarget()
        } else {
            null
        }
        // The overlay measures the orphan coverage counts for thumbnails and playable videos
        // against the item and video targets.
        val offlineCacheOverlay: OfflineCacheOverlay? = if (targets != null) {
            val (itemTarget, videoTarget) = targets
            offlineCacheOverlayForAlbum(
                offlineCacheEnabled,
                offlineCacheCameraRollOrphanCoverage.thumbCount,
                offlineCacheCameraRollOrphanCoverage.playableVideoCount,
                itemTarget,
                videoTarget
            )
        } else null
        // A folder album whose id is missing from folderCoverUris gets a null cover URL.
        AlbumItem(
            album = album,
            coverUrl = if (album.id == "camera") coverUri else folderCoverUris[album.id],
            useThumbnail = album.id == "camera",
            overallStats = if (isCameraRoll) cameraRollDualStats else null,
            offlineCacheOverlay = offlineCacheOverlay,
            onClick = remember(onAlbumClick, album) { AlbumClickAction(onAlbumClick = onAlbumClick, album = album) },
            onCameraRollStatsInfoClick = if (album.id == "camera" && cameraRollDualStats != null) {
                // Remembered without keys, so the action keeps the MutableState captured on first
                // composition.
                remember { CameraRollStatsInfoAction(showCameraRollStatsInfo) }
            } else null
        )
    }
}
