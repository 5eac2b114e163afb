package com.belvavan.backyapp.ui

import android.util.Log
import com.belvavan.backyapp.remote.DesktopRemoteSession

/** Pings the desktop through the relay; any failure counts as not OK. */
internal fun relayEchoOk(session: DesktopRemoteSession): Boolean =
    try {
        session.relayEchoPing(8000L)
    } catch (e: Exception) {
        // Only the message is logged; the caller just sees false.
        Log.w("GalleryViewModel", "resume UI: relay_echo: ${e.message}")
        false
    }
