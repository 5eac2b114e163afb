package com.belvavan.backyapp.remote

import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.DiscoveredServer
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicReference

/**
 * Resolves [BackyTunnelConstants.LAN_DESKTOP_HOST] to the current desktop LAN IP;
 * other hostnames go through [Dns.SYSTEM].
 */
object BackyLanDns : Dns {

    /**
     * Null means no desktop is bound, and lookups of backy.lan then fail.
     */
    private val lanDesktopIp = AtomicReference<String?>(null)

    /** Binds the IP of a UDP LAN server before probing it; other link kinds leave the binding as is. */
    fun prepareUdpLanProbe(server: DiscoveredServer) =
        if (server.linkKind == DesktopLinkKind.UdpLan) setLanDesktopIp(server.host) else Unit

    fun setLanDesktopIp(ip: String?) {
        lanDesktopIp.set(ip?.trim()?.takeIf { it.isNotEmpty() })
    }

    /** Binds the IP of a UDP LAN server; clears the binding for null or other link kinds. */
    fun syncFromDiscovered(server: DiscoveredServer?) {
        if (server == null) {
            setLanDesktopIp(null)
            return
        }
        if (server.linkKind == DesktopLinkKind.UdpLan) {
            setLanDesktopIp(server.host)
        } else {
            setLanDesktopIp(null)
        }
    }

    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname.equals(BackyTunnelConstants.LAN_DESKTOP_HOST, ignoreCase = true)) {
            // Fails like an unresolvable host rather than falling back to system DNS.
            val ip = lanDesktopIp.get()
                ?: throw UnknownHostException("${BackyTunnelConstants.LAN_DESKTOP_HOST} has no bound desktop IP yet")
            return listOf(InetAddress.getByName(ip))
        }
        return Dns.SYSTEM.lookup(hostname)
    }
}
