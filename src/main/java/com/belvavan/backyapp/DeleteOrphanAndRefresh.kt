/*
 * Deletes an orphan remote item from the desktop server. On success it reloads the currently
 * selected album, and on failure it shows a short toast with the error message.
 */
package com.belvavan.backyapp

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel

internal suspend fun deleteOrphanAndRefresh(
    viewModel: GalleryViewModel,
    item: GalleryItem.Remote,
    desktopBaseUrl: String,
    selectedAlbum: MutableState<Album?>,
    activity: MainActivity,
) {
    viewModel.deleteOrphanFromServer(item, desktopBaseUrl).fold(
        onSuccess = {
            viewModel.refreshAlbumContent(selectedAlbum.value?.id)
        },
        onFailure = { e ->
            Toast.makeText(
                activity,
                "Failed to delete: ${e.message}",
                Toast.LENGTH_SHORT,
            ).show()
        },
    )
}
