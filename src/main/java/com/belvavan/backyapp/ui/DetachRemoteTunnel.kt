/*
 * Forwards to the view model's detachRemoteTunnel with no added logic.
 */
package com.belvavan.backyapp.ui

internal fun GalleryViewModel.detachRemoteTunnelStep() {
    detachRemoteTunnel()
}
