/*
 * Hands the dev relay byte test over to the view model.
 */
package com.belvavan.backyapp

import com.belvavan.backyapp.ui.GalleryViewModel

internal suspend fun sendDevRelayBytesTest(viewModel: GalleryViewModel) {
    viewModel.sendDevRelayBytesTest()
}
