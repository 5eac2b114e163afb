package com.belvavan.backyapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-checks the current desktop link on pull-to-refresh; merges fresh health when reachable, else repairs or drops it. */
suspend fun GalleryViewModel.classifyPullRefreshSession() {
    val desktop = _discoveredDesktop.value ?: return
    val echoOk = withContext(Dispatchers.IO) { echoOk() }
    // Health is checked only after the relay echo succeeds; either failing sends the desktop to
    // repair or drop.
    val health = if (echoOk) checkDesktopHealth(desktop) else null
    if (health != null) {
        withContext(Dispatchers.Main) { mergedOk(desktop, health) }
    } else {
        withContext(Dispatchers.IO) { dropped(desktop) }
    }
}
