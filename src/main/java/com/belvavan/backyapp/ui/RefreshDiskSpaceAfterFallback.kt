/*
 * Hands the tunnel URL unchanged to the view model's refreshDiskSpaceInternal, suspending until it
 * returns.
 */
package com.belvavan.backyapp.ui

private suspend fun GalleryViewModel.refreshDiskSpaceAfterFallback(tunnelUrl: String) {
    refreshDiskSpaceInternal(tunnelUrl)
}
