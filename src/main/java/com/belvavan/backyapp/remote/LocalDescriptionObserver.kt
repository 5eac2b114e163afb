/*
 * Finishes sending a WebRTC offer once setLocalDescription succeeds. On the session's rtcExecutor
 * it waits for ICE gathering, wraps the local SDP in an offer addressed to the desktop signaling
 * target, and passes it to session.sendJson. It then schedules a fallback that labels the link as
 * WebSocket relay if the data channel has not opened. onOfferSent runs on success, on an early
 * return and on set failure.
 */
package com.belvavan.backyapp.remote

import android.util.Log

import com.belvavan.backyapp.discovery.DesktopLinkKind

import org.json.JSONObject
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class LocalDescriptionObserver(
    private val session: DesktopRemoteSession,
    private val connection: PeerConnection,
    private val onOfferSent: () -> Unit
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}

    override fun onSetSuccess() {
        // This work runs on the executor because the loop below sleeps in 50 ms steps for up to 5
        // s.
        session.rtcExecutor.execute {
            try {
                // Wait (up to 5 s) for ICE gathering so the offer carries candidates.
                val deadline = System.currentTimeMillis() + 5000
                // If gathering is still incomplete at the deadline, the offer goes out with the
                // candidates already in localDescription.
                while (connection.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE &&
                    System.currentTimeMillis() < deadline
                ) {
                    Thread.sleep(50)
                }
                val localDescription = connection.localDescription
                if (localDescription == null) {
                    Log.e("DesktopRemoteSession", "localDescription null after ICE gather")
                    return@execute
                }
                val root = JSONObject().apply {
                    put("type", "offer")
                    put("deviceId", session.mobileDeviceId)
                    put("targetId", session.desktopSignalingTargetId())
                    put(
                        "payload",
                        JSONObject().apply {
                            put("type", session.sdpTypeToString(localDescription.type))
                            put("sdp", localDescription.description)
                        }
                    )
                }
                session.sendJson(root)
                Log.i(
                    "DesktopRemoteSession",
                    "Sent WebRTC offer to ${session.desktopSignalingTargetId()} (sdp ${localDescription.description.length} chars)"
                )
                // If the DataChannel hasn't opened after a short grace period, show the WebSocket relay link
                session.linkKindFallbackRunnable?.let { session.linkKindFallbackHandler.removeCallbacks(it) }
                val fallback = Runnable {
                    if (!session.useDataChannelForRelay) {
                        session.setLinkKind(DesktopLinkKind.WebSocketRelay)
                    }
                }
                // The runnable is stored so the next offer can cancel it. It fires 5.5 s after
                // sending and does nothing if the data channel opened in the meantime.
                session.linkKindFallbackRunnable = fallback
                session.linkKindFallbackHandler.postDelayed(fallback, 5500L)
            } finally {
                // Placing this in finally releases the caller even after the null return or an
                // exception from sendJson.
                onOfferSent()
            }
        }
    }

    override fun onCreateFailure(error: String?) {}

    override fun onSetFailure(error: String?) {
        Log.e("DesktopRemoteSession", "setLocalDescription failed: $error")
        onOfferSent()
    }
}
