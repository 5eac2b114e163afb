package com.belvavan.backyapp.ui

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Recovers the remote connection after the app returns to the foreground: either runs the
 * resume sequence with UI, or waits briefly and recovers silently. The view model's
 * scheduleRemoteRecoveryAfterForeground runs it in its scope.
 */
internal suspend fun GalleryViewModel.remoteRecoveryAfterForeground(showResumeFooter: Boolean) {
    try {
        // The UI resume runs only when requested and after an earlier successful connection;
        // otherwise recovery is silent.
        if (showResumeFooter && _hasConnectedOnce.value) {
            runForegroundResumeWithUiSequence()
            return
        }
        delay(250)
        silentRemoteRecoveryAfterForeground()
    } catch (e: Exception) {
        Log.w("GalleryViewModel", "scheduleRemoteRecoveryAfterForeground: ${e.message}")
        // The failure handler runs on the main thread, without redispatch when already there.
        withContext(Dispatchers.Main.immediate) {
            afterForegroundRecoveryFailed()
        }
    }
}
