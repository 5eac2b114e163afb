package com.belvavan.backyapp.discovery

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.belvavan.backyapp.debug.UdpDirection
import com.belvavan.backyapp.debug.UdpLogCollector
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.NetworkInterface

/**
 * Standard mDNS IPv4 multicast group and port.
 */
internal const val MDNS_GROUP = "224.0.0.251"

internal const val MDNS_PORT = 5353

internal const val TAG = "MdnsSniffer"

/**
 * Listens for mDNS multicast packets on 224.0.0.251:5353 and logs every packet to UdpLogCollector
 * with its source address and direction (outgoing when sent from one of this device's addresses).
 */
class MdnsSniffer(private val context: Context) {

    private var socket: MulticastSocket? = null
    private var thread: Thread? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    @Volatile
    private var running = false

    private fun getLocalIps(): Set<String> {
        val out = mutableSetOf<String>()
        try {
            NetworkInterface.getNetworkInterfaces()?.toList()?.forEach { ni ->
                ni.inetAddresses?.toList()?.forEach { addr ->
                    addr.hostAddress?.let { out.add(it) }
                }
            }
        } catch (_: Exception) {}
        return out
    }

    fun start() {
        // A second start while the thread exists does nothing.
        if (thread != null) return
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi filters multicast unless this lock is held; it is released on start failure or in
        // stop.
        multicastLock = wm.createMulticastLock("BackyMdnsSniffer").apply {
            setReferenceCounted(true)
            acquire()
        }
        try {
            val ms = MulticastSocket(MDNS_PORT).also { socket = it }.apply {
                joinGroup(InetAddress.getByName(MDNS_GROUP))
                // The argument means "disable", so false asks to keep loopback on and lets this
                // device's own packets arrive for OUTGOING tagging.
                loopbackMode = false
            }
            running = true
            thread = Thread {
                // 64 KiB exceeds the largest UDP payload, so no packet is cut short.
                val buf = ByteArray(65536)
                // Local addresses are read once per thread; addresses gained later are tagged
                // INCOMING.
                val localIps = getLocalIps()
                // The socket is checked too: a stop and a quick start set running true again for
                // this thread, whose own socket is closed.
                while (running && !ms.isClosed) {
                    try {
                        val packet = DatagramPacket(buf, buf.size)
                        ms.receive(packet)
                        // buf is reused for the next receive, so keep only the received bytes.
                        val data = packet.data.copyOf(packet.length)
                        val from = packet.address?.hostAddress ?: "?"
                        val fromStr = "$from:${packet.port}"
                        val dir = if (from in localIps) UdpDirection.OUTGOING else UdpDirection.INCOMING
                        UdpLogCollector.log(dir, fromStr, data)
                    } catch (e: Exception) {
                        // stop() closes the socket to unblock receive(); that exception arrives
                        // with running false and is not logged.
                        if (running) Log.w(TAG, "Sniffer receive error", e)
                    }
                }
            }.also { it.start() }
        } catch (e: Exception) {
            Log.e(TAG, "Sniffer start failed", e)
            // thread stays null here, so start can be retried without holding a lock or socket.
            socket?.close()
            socket = null
            multicastLock?.release()
            multicastLock = null
        }
    }

    fun stop() {
        // Clear the flag before closing so the loop exits quietly.
        running = false
        try {
            socket?.close()
        } catch (_: Exception) {}
        socket = null
        thread = null
        // Release only a held lock, so a repeated stop does no second release.
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }
}
