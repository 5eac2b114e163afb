package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.BackedUpMedia
import com.belvavan.backyapp.data.MediaItem

/**
 * Bundles the combined inputs for [GalleryViewModel.cameraRollDualStats] into
 * [GalleryViewModel.CameraRollStatsDeps].
 */
internal fun cameraRollDeps(
    media: List<MediaItem>,
    roomIds: Set<Long>,
    sessionIds: Set<Long>,
    backedUp: List<BackedUpMedia>,
    serverPages: List<BackedUpMedia>,
): GalleryViewModel.CameraRollStatsDeps =
    GalleryViewModel.CameraRollStatsDeps(media, roomIds, sessionIds, backedUp, serverPages)
