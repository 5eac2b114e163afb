package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.DesktopHealthResult
import com.belvavan.backyapp.discovery.DesktopLinkKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-checks the current desktop link on pull-to-refresh: SoftOk when fresh health merges,
 * DeviceDropped when the desktop dropped this phone and no repair brought it back, else
 * NeedFullReconnect (no desktop, no relay echo, or a failed probe).
 */
suspend fun GalleryViewModel.classifyPullRefreshSession(): GalleryViewModel.PullRefreshSessionCheck {
    val desktop = _discoveredDesktop.value ?: return GalleryViewModel.PullRefreshSessionCheck.NeedFullReconnect
    // Only a remote link goes through the relay, so a LAN desktop needs no relay echo.
    val echoOk = desktop.linkKind == DesktopLinkKind.UdpLan || withContext(Dispatchers.IO) { echoOk() }
    // Health is checked only after the relay echo succeeds; a trusted 410 (null health) sends the
    // desktop to repair or drop.
    val health = if (echoOk) checkDesktopHealth(desktop) else DesktopHealthResult(ok = false)
    return if (health != null) {
        val merged = health.ok && withContext(Dispatchers.Main) { mergedOk(desktop, health) }
        if (merged) GalleryViewModel.PullRefreshSessionCheck.SoftOk else GalleryViewModel.PullRefreshSessionCheck.NeedFullReconnect
    } else {
        val repaired = withContext(Dispatchers.IO) { dropped(desktop) }
        if (repaired) GalleryViewModel.PullRefreshSessionCheck.SoftOk else GalleryViewModel.PullRefreshSessionCheck.DeviceDropped
    }
}
