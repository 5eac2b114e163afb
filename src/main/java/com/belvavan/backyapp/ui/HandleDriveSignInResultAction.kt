/*
 * Refreshes the view model's Drive thumbnail count after a sign-in result.
 */
package com.belvavan.backyapp.ui

internal class HandleDriveSignInResultAction(private val viewModel: GalleryViewModel) {
    suspend operator fun invoke() {
        viewModel.refreshDriveThumbnailCount()
    }
}
