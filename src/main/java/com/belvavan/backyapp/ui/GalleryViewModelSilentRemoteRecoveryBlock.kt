package com.belvavan.backyapp.ui

/**
 * Recovery here consists only of detaching the remote tunnel.
 */
internal suspend fun GalleryViewModel.silentRemoteRecoveryAfterForegroundBlock() {
    detachRemoteTunnel()
}
