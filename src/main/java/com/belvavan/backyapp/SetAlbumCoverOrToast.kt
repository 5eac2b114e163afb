/*
 * Saves an item as the cover in the given slot of an album. If the save returns false, it shows a
 * short failure toast.
 */
package com.belvavan.backyapp

import android.widget.Toast
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.saveAlbumCover

internal suspend fun setAlbumCoverOrToast(
    viewModel: GalleryViewModel,
    albumId: String,
    item: GalleryItem,
    slot: Int,
    activity: MainActivity,
) {
    val ok = viewModel.saveAlbumCover(slot, item, albumId)
    if (!ok) {
        Toast.makeText(
            activity,
            "Failed to set cover",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
