/*
 * Watches a WebRTC data channel for a DesktopRemoteSession. When the channel opens, relay traffic
 * moves onto it, the link is marked peer-to-peer and stats polling starts. Closing the channel
 * stops polling. Each message is decoded as UTF-8 text and passed to the session's relay
 * dispatcher.
 */
package com.belvavan.backyapp.remote

import android.util.Log

import com.belvavan.backyapp.discovery.DesktopLinkKind

import org.json.JSONObject
import org.webrtc.DataChannel

class DataChannelObserver(
    private val channel: DataChannel,
    private val session: DesktopRemoteSession
) : DataChannel.Observer {
    override fun onBufferedAmountChange(previousAmount: Long) {}

    override fun onStateChange() {
        when {
            channel.state() == DataChannel.State.OPEN -> {
                session.useDataChannelForRelay = true
                session.setLinkKind(DesktopLinkKind.WebRtcP2p)
                session.startStatsPolling()
                Log.d("DesktopRemoteSession", "DataChannel OPEN — P2P relay")
            }
            channel.state() == DataChannel.State.CLOSED -> {
                session.stopStatsPolling()
            }
        }
    }

    override fun onMessage(buffer: DataChannel.Buffer?) {
        if (buffer == null) return
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        val json = String(bytes, Charsets.UTF_8)
        try {
            val message = JSONObject(json)
            // Only relay_h1_res messages count toward download bytes, measured on the raw UTF-8
            // length. Text that does not parse as JSON is skipped here but is still dispatched
            // below.
            if (message.optString("type") == "relay_h1_res") session.recordRelayDownload(bytes.size)
        } catch (_: Exception) {
        }
        session.dispatchRelayH1ResJson(json)
    }
}
