/*
 * Deletes one remote item from the server through the view model and handles the returned result.
 * On success it reloads media and then hides the image viewer; on failure it only shows a short
 * toast with the exception message, so the viewer stays open.
 */
package com.belvavan.backyapp

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.loadMedia

/**
 * Deletes an orphaned item from the server, reloads media, and closes the image viewer.
 */
internal class OrphanDeleteHandler(
    private val viewModel: GalleryViewModel,
    private val remote: GalleryItem.Remote,
    private val desktopUrl: String?,
    private val showImageViewer: MutableState<Boolean>,
    private val activity: MainActivity,
) {
    suspend fun run() {
        viewModel.deleteOrphanFromServer(remote, desktopUrl)
            .onSuccess {
                viewModel.loadMedia()
                showImageViewer.value = false
            }
            .onFailure { e ->
                Toast.makeText(activity, "Failed to delete: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }
}
