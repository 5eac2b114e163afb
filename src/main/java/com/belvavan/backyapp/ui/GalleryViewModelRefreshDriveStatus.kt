/*
 * Starts the drive thumbnail count refresh as a coroutine and returns without waiting for it.
 */
package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun GalleryViewModel.refreshDriveStatus() {
    viewModelScope.launch {
        refreshDriveThumbnailCount()
    }
}
