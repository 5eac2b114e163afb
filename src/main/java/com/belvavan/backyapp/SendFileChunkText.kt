/*
 * Passes the text to the shared desktop session's file-chunk text sender.
 */
package com.belvavan.backyapp

import com.belvavan.backyapp.remote.DesktopRemoteSession

internal suspend fun sendFileChunkText(activity: MainActivity, text: String) {
    DesktopRemoteSession.getInstance(activity).sendFileChunkTextToDesktop(text)
}
