/*
 * Returns at once and runs the disk-space refresh as a coroutine in the view model scope, which is
 * cancelled along with the view model.
 */
package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Sets the refreshing flag while [refreshDiskSpaceInternal] runs. */
internal fun GalleryViewModel.refreshDiskSpace(desktopUrl: String) {
    viewModelScope.launch {
        _isRefreshingDisk.value = true
        try {
            refreshDiskSpaceInternal(desktopUrl)
        } finally {
            // Because this is in finally, the flag clears even when the refresh throws or is
            // cancelled.
            _isRefreshingDisk.value = false
        }
    }
}
