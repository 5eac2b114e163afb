/*
 * Derives camera-roll statistics from the bundled inputs. It counts library items and sizes, then
 * the subset whose ids appear in either backed-up id set, and treats the rest as unbacked. Server
 * entries with no matching library id become orphans, split into videos and other files.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.isBackedUpVideo

/** Computes [CameraRollDualStats] from the combined dependencies and the disk space snapshot. */
internal fun GalleryViewModel.cameraRollDualStats(
    deps: GalleryViewModel.CameraRollStatsDeps,
    space: DiskSpace?,
): CameraRollDualStats {
    // Union of both id sets, so an item recorded in either one counts as backed up.
    val allBackedUpIds = deps.roomIds + deps.sessionIds

    val photosInLibrary = deps.media.count { !it.isVideo }
    val videosInLibrary = deps.media.count { it.isVideo }
    val librarySizeBytes = deps.media.sumOf { it.sizeBytes }

    val selected = deps.media.filter { it.id in allBackedUpIds }
    val photosSelected = selected.count { !it.isVideo }
    val videosSelected = selected.count { it.isVideo }
    val selectedSizeBytes = selected.sumOf { it.sizeBytes }

    val unselected = deps.media.filter { it.id !in allBackedUpIds }
    val unselectedSizeBytes = unselected.sumOf { it.sizeBytes }

    // Server-only = entries that are NOT in the library mediaId set.
    val libraryIds = deps.media.map { it.id }.toSet()
    // Keeps the first entry per filename, so a file listed in both backedUp and serverPages counts
    // once; e.g. three orphan entries sharing two filenames yield two.
    val serverOnly =
        (deps.backedUp + deps.serverPages)
            .filter { it.mediaId !in libraryIds }
            .distinctBy { it.filename }

    var otherRemote = 0
    var orphanVideos = 0
    for (e in serverOnly) {
        if (isBackedUpVideo(e.filename, e.durationMs)) orphanVideos++ else otherRemote++
    }

    // With no disk-space snapshot the folder size is zero, so the footprint equals the unbacked
    // bytes alone.
    val backySizeBytes = space?.backyFolderSize ?: 0L
    val totalBackyUsedBytes = backySizeBytes + unselectedSizeBytes

    return CameraRollDualStats(
        phonePhotos = photosInLibrary,
        phoneVideos = videosInLibrary,
        phoneBytes = librarySizeBytes,
        backedUpPhotos = photosSelected,
        backedUpVideos = videosSelected,
        backedUpBytes = selectedSizeBytes,
        orphanPhotos = otherRemote,
        orphanVideos = orphanVideos,
        unbackedBytes = unselectedSizeBytes,
        totalFootprintBytes = totalBackyUsedBytes,
    )
}
