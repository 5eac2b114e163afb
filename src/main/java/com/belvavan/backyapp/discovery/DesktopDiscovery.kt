/*
 * Finds Backy Desktop instances on the local network through Android's DNS-SD discovery and
 * exposes them as a cold Flow of DiscoveredServer values. Each collection of discover() acquires a
 * Wi-Fi multicast lock, starts discovery for SERVICE_TYPE, filters found services by type,
 * resolves each match and emits its host and port. Cancelling the collector stops discovery and
 * releases the lock in awaitClose.
 */
package com.belvavan.backyapp.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.util.Log
import com.belvavan.backyapp.debug.AppDebugLogCollector
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class DesktopDiscovery(private val context: Context) {

    companion object {
        private const val TAG = "DesktopDiscovery"

        // mDNS service type to discover
        const val SERVICE_TYPE = "_backy._tcp"

        /**
         * Turns NsdManager failure codes into names for logs; any unlisted code keeps its number,
         * so 99 becomes "UNKNOWN(99)".
         */
        fun nsdErrorCodeName(code: Int): String = when (code) {
            NsdManager.FAILURE_ALREADY_ACTIVE -> "FAILURE_ALREADY_ACTIVE"
            NsdManager.FAILURE_BAD_PARAMETERS -> "FAILURE_BAD_PARAMETERS"
            NsdManager.FAILURE_INTERNAL_ERROR -> "FAILURE_INTERNAL_ERROR"
            NsdManager.FAILURE_MAX_LIMIT -> "FAILURE_MAX_LIMIT"
            NsdManager.FAILURE_OPERATION_NOT_RUNNING -> "FAILURE_OPERATION_NOT_RUNNING"
            7 -> "FAILURE_PERMISSION_DENIED"
            else -> "UNKNOWN($code)"
        }

        /**
         * Compares types ignoring surrounding spaces, trailing dots and case, so a reported
         * "_backy._tcp." or "_BACKY._tcp" matches "_backy._tcp"; a null report never matches.
         */
        internal fun serviceTypeMatches(reported: String?, expected: String): Boolean {
            if (reported == null) return false
            return reported.trim().trimEnd('.')
                .equals(expected.trim().trimEnd('.'), ignoreCase = true)
        }
    }

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * Nothing runs until the flow is collected; each collector gets its own listener and lock, and
     * since nothing here closes the channel, the flow ends only when the collector cancels.
     */
    fun discover(): Flow<DiscoveredServer> = callbackFlow {
        // Hold a MulticastLock while discovery runs
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val multicastLock = wifiManager.createMulticastLock("BackyDiscovery")
        // With reference counting on, the single acquire here is matched by the single release in
        // awaitClose.
        multicastLock.setReferenceCounted(true)
        multicastLock.acquire()
        Log.d(TAG, "MulticastLock acquired for discovery")

        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(TAG, "Discovery started: $serviceType")
                AppDebugLogCollector.logMdnsDiscoveryStarted(serviceType)
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                Log.d(TAG, "Service found: ${service.serviceName} type=${service.serviceType}")
                // Services whose reported type differs from SERVICE_TYPE are dropped before any
                // resolve is attempted.
                if (!serviceTypeMatches(service.serviceType, SERVICE_TYPE)) {
                    Log.d(TAG, "  -> Ignored (not $SERVICE_TYPE)")
                    return
                }
                AppDebugLogCollector.logMdnsServiceFound(service.serviceName, service.serviceType ?: "")
                // Each matching service starts its own resolve with a new listener; a resolve
                // failure is only logged and emits nothing.
                @Suppress("DEPRECATION")
                nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        val errorName = nsdErrorCodeName(errorCode)
                        Log.w(TAG, "Resolve failed for ${serviceInfo.serviceName}: $errorName ($errorCode)")
                        AppDebugLogCollector.logMdnsResolveFailed(serviceInfo.serviceName, errorName)
                    }
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        val host = serviceInfo.host
                        val port = serviceInfo.port
                        if (host != null) {
                            // Prefers the numeric address, falls back to the host name, and uses
                            // "unknown" only when both are null.
                            val hostStr = when {
                                host.hostAddress != null -> host.hostAddress!!
                                host.hostName != null -> host.hostName!!
                                else -> "unknown"
                            }
                            Log.d(TAG, "Resolved: ${serviceInfo.serviceName}$hostStr:$port")
                            AppDebugLogCollector.logMdnsServiceResolved(serviceInfo.serviceName, hostStr, port)
                            // trySend does not suspend inside the callback and its result is
                            // ignored; nothing deduplicates, so every successful resolve emits a
                            // server.
                            trySend(DiscoveredServer(name = serviceInfo.serviceName, host = hostStr, port = port))
                        }
                    }
                })
            }

            // Lost services are only logged; the flow never retracts a server it already emitted.
            override fun onServiceLost(service: NsdServiceInfo) {
                Log.d(TAG, "Service lost: ${service.serviceName}")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d(TAG, "Discovery stopped: $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                val errorName = nsdErrorCodeName(errorCode)
                Log.e(TAG, "Discovery failed to start: $errorName ($errorCode)")
                AppDebugLogCollector.logMdnsDiscoveryFailed(serviceType, errorName)
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                val errorName = nsdErrorCodeName(errorCode)
                Log.e(TAG, "Discovery failed to stop: $errorName ($errorCode)")
            }
        }

        Log.d(TAG, "Starting discovery for serviceType='$SERVICE_TYPE'")
        // Discovery starts only after the listener exists and the lock is held; results arrive
        // through the listener callbacks.
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)

        awaitClose {
            // Each cleanup step has its own try, so a failing stop still lets the lock be
            // released.
            try { nsdManager.stopServiceDiscovery(discoveryListener) } catch (e: Exception) {
                Log.w(TAG, "Error stopping discovery", e)
            }
            try {
                // Releases only while held, so cleanup never releases an unheld lock.
                if (multicastLock.isHeld) {
                    multicastLock.release()
                    Log.d(TAG, "MulticastLock released")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Error releasing MulticastLock", e)
            }
        }
    }
}

/** Header value identifying the link kind on health requests. */
fun DesktopLinkKind.toHealthHeaderValue(): String =
    when (this) {
        DesktopLinkKind.UdpLan -> ""
        DesktopLinkKind.WebRtcP2p -> ""
        DesktopLinkKind.WebSocketRelay -> "relay"
    }
