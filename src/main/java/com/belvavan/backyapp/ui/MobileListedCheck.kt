/*
 * Passes the signaling session's listing check straight through; the result may be null.
 */
package com.belvavan.backyapp.ui

internal class MobileListedCheck(
    private val viewModel: GalleryViewModel,
) {
    suspend operator fun invoke(): Boolean? = viewModel.signalingSession.isMobileListedOnRender()
}
