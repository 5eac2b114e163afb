/*
 * Reacts to media content changes by restarting the view model's media reload in its scope.
 */
package com.belvavan.backyapp.ui

import android.database.ContentObserver
import android.os.Handler
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class MediaObserver(private val model: GalleryViewModel, handler: Handler?) :
    ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // Cancelling the earlier job first stops a burst of change events from stacking up
        // parallel reloads.
        model.mediaReloadJob?.cancel()
        model.mediaReloadJob = model.viewModelScope.launch { model.reloadMedia() }
    }
}
