/*
 * Receives the result of a WebRTC createOffer. A created offer is set as the local description on
 * the session's rtcExecutor, and a failed or null offer is logged and ends through onOfferSent.
 */
package com.belvavan.backyapp.remote

import android.util.Log

import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OfferSdpObserver(
    private val onOfferSent: () -> Unit,
    private val session: DesktopRemoteSession,
    private val connection: PeerConnection
) : SdpObserver {

    override fun onCreateSuccess(desc: SessionDescription?) {
        // A null description ends the attempt here, still calling onOfferSent.
        if (desc == null) {
            Log.e("DesktopRemoteSession", "createOffer: null SessionDescription")
            onOfferSent()
            return
        }
        // From here LocalDescriptionObserver is responsible for calling onOfferSent.
        session.rtcExecutor.execute {
            connection.setLocalDescription(
                LocalDescriptionObserver(session, connection, onOfferSent),
                desc
            )
        }
    }

    /**
     * The set callbacks stay empty because setLocalDescription reports to LocalDescriptionObserver
     * instead.
     */
    override fun onSetSuccess() {}

    /**
     * A creation failure, like a null offer, still calls onOfferSent, so the caller is not left
     * waiting.
     */
    override fun onCreateFailure(error: String?) {
        Log.e("DesktopRemoteSession", "createOffer failed: $error")
        onOfferSent()
    }

    override fun onSetFailure(error: String?) {}
}
