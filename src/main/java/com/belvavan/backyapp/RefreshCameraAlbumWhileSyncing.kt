/*
 * Reloads the camera album every 3000 ms in an endless loop that only cancelling the caller's
 * coroutine can end.
 */
package com.belvavan.backyapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.SyncState
import kotlinx.coroutines.delay

// Polls the camera album while it is open and a sync is running.
internal suspend fun refreshCameraAlbumWhileSyncing(
  viewModel: GalleryViewModel,
  showAlbumDetail: MutableState<Boolean>,
  selectedAlbum: MutableState<Album?>,
  syncState: State<SyncState>
) {
  // The states are read once, so later changes never stop the loop, and a false check returns at
  // once.
  if (showAlbumDetail.value && selectedAlbum.value?.id == "camera" && syncState.value is SyncState.Syncing) {
    while (true) {
      delay(3000L)
      viewModel.refreshAlbumContent("camera")
    }
  }
}
