package com.belvavan.backyapp

import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.loadMedia

/** Load media when permission is granted. */
internal fun mediaLoadOnPermission(hasPermission: Boolean, viewModel: GalleryViewModel) {
    // Without permission nothing is loaded, and this call never retries or reports it.
    if (hasPermission) viewModel.loadMedia()
}
