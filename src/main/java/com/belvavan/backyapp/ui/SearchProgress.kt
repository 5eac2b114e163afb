package com.belvavan.backyapp.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Advances the search progress bar until a desktop is discovered or [scope] is no longer active.
 */
internal suspend fun GalleryViewModel.runSearchProgress(scope: CoroutineScope) {
    var progress = 0.3f
    while (scope.isActive && _discoveredDesktop.value == null) {
        delay(320L)
        // From 0.3, steps of 0.028 reach the 0.74 cap after 16 ticks, about 5 seconds.
        progress = (progress + 0.028f).coerceAtMost(0.74f)
        emitForegroundResumeUi("Searching for Backy…", progress)
    }
}
