package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Manual endpoint. Makes the desktop resolved from [input] the current one and refreshes its disk space in the background. */
suspend fun GalleryViewModel.connectManually(input: String): Boolean {
    val merged = resolveManualDesktop(input) ?: return false
    _discoveredDesktop.value = merged
    // The disk space refresh runs on viewModelScope, so true returns without waiting for it.
    viewModelScope.launch {
        refreshDiskSpaceFor(merged)
    }
    return true
}
