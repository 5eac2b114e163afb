package com.belvavan.backyapp.ui

/**
 * Recovery here consists only of detaching the remote tunnel; the remote fallback loop then
 * connects the relay anew.
 */
internal suspend fun GalleryViewModel.silentRemoteRecoveryAfterForeground() {
    detachRemoteTunnel()
}
