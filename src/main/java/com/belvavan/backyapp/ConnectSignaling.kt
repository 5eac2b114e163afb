/*
 * Brings up the desktop signaling link in two steps: reuse an existing connection or retry
 * connecting, and then start WebRTC for the remote tunnel only once signaling is up.
 */
package com.belvavan.backyapp

import android.util.Log
import com.belvavan.backyapp.remote.DesktopRemoteSession
import kotlinx.coroutines.delay

internal suspend fun connectSignaling(activity: MainActivity) {
    val session = DesktopRemoteSession.getInstance(activity)
    if (session.isSignalingConnected()) {
        Log.i("BackySignaling", "UI: already connected ${session.signalingDeviceId()}")
    } else {
        // Up to eight tries, with a 2000 ms pause between them and no pause after the last one.
        for (attempt in 0 until 8) {
            val sig = session.connectSignalingOnly(45)
            Log.i("BackySignaling", "Step1 try ${attempt + 1}/8 ok=${sig.ok} → ${sig.message}")
            if (sig.ok) {
                break
            }
            if (attempt < 7) delay(2000)
        }
    }
    // Checks the session again instead of trusting the loop, so if all eight tries fail, step two
    // is skipped.
    if (!session.isSignalingConnected()) return

    val rtc = session.startWebRtcForRemoteTunnel(45)
    Log.i("BackySignaling", "Step2 webrtc err=${rtc ?: "null (ok)"}")
}
