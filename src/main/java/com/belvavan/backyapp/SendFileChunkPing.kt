/*
 * Sends a file-chunk ping to the desktop through the shared session.
 */
package com.belvavan.backyapp

import com.belvavan.backyapp.remote.DesktopRemoteSession

internal suspend fun sendFileChunkPing(activity: MainActivity) {
    DesktopRemoteSession.getInstance(activity).sendFileChunkPingToDesktop()
}
