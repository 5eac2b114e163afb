/*
 * Once the remote description is set, marks the session and adds the ICE candidates buffered
 * before that point. This runs under session.wsLock so the flag change and the flush happen
 * together for other holders of that lock.
 */
package com.belvavan.backyapp.remote

import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RemoteDescriptionObserver(
    private val session: DesktopRemoteSession,
    private val connection: PeerConnection
) : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription?) {}

    override fun onSetSuccess() {
        synchronized(session.wsLock) {
            session.remoteDescriptionSet = true
            for (c in session.remoteIceBuffer) { connection.addIceCandidate(c) }
            session.remoteIceBuffer.clear()
        }
    }

    override fun onCreateFailure(error: String?) {}

    override fun onSetFailure(error: String?) {}
}
