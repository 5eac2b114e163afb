/*
 * Builds and holds one process-wide OkHttp client that serves both direct requests to the desktop
 * and requests tunneled through the remote session. init must run before client is read, and later
 * init calls do nothing. A request first passes the device-header and logging interceptor, then
 * the relay interceptor. The relay interceptor hands backy.tunnel calls to relaySession under a
 * semaphore and lets other hosts reach the network, where BackyLanDns resolves backy.lan. An event
 * listener adds non-tunnel body bytes to counters that drainLanByteCounters reads and zeroes.
 */
package com.belvavan.backyapp.remote

import android.app.Application
import android.os.Build
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.debug.NetworkLogCollector
import okhttp3.Call
import okhttp3.Dispatcher
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.io.IOException
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * OkHttp client for desktop remote — direct LAN via `backy.lan`, or
 * the WebRTC tunnel for `backy.tunnel`.
 */
object BackyHttp {

    /** Global cap; relay POSTs share this with LAN HTTP. */
    const val HTTP_DISPATCHER_MAX_REQUESTS = 64

    /** OkHttp default is 5 per host. */
    const val HTTP_DISPATCHER_MAX_REQUESTS_PER_HOST = 32

    /** Max parallel `backy.tunnel` HTTP requests through [relaySession]. */
    const val DEFAULT_RELAY_MAX_CONCURRENT = 200
    /**
     * relayInterceptor takes one permit per tunneled call and returns it in finally, so a failing
     * tunnel call cannot leak a permit; acquire blocks the calling thread once all 200 are taken.
     */
    private val relayConcurrency = Semaphore(DEFAULT_RELAY_MAX_CONCURRENT)

    /**
     * Written only by init; while null, client throws.
     */
    private var httpClient: OkHttpClient? = null

    /** Used for tunneled requests. Volatile — PC link can change. */
    @Volatile
    var relaySession: DesktopRemoteSession? = null

    /** LAN HTTP bytes since last [drainLanByteCounters]. */
    private val lanBytesUpPending = AtomicLong(0L)
    private val lanBytesDownPending = AtomicLong(0L)

    private fun isTunnelHost(host: String): Boolean =
        host.equals(BackyTunnelConstants.TUNNEL_HOST, ignoreCase = true)

    private fun skipPeekBodyForHost(host: String): Boolean =
        isTunnelHost(host) || host.equals(BackyTunnelConstants.LAN_DESKTOP_HOST, ignoreCase = true)

    private val lanTrafficListener = object : EventListener() {
        override fun requestBodyEnd(call: Call, byteCount: Long) {
            // Empty bodies are skipped, and tunnel hosts are excluded; every other host is
            // counted, including internet hosts, not just backy.lan.
            if (byteCount <= 0L) return
            val host = call.request().url.host
            if (isTunnelHost(host)) return
            lanBytesUpPending.addAndGet(byteCount)
        }

        override fun responseBodyEnd(call: Call, byteCount: Long) {
            if (byteCount <= 0L) return
            val host = call.request().url.host
            if (isTunnelHost(host)) return
            lanBytesDownPending.addAndGet(byteCount)
        }
    }

    val client: OkHttpClient
        get() = httpClient ?: error("BackyHttp.init() not called")

    val httpDispatcherMaxRequests: Int
        get() = HTTP_DISPATCHER_MAX_REQUESTS

    val httpDispatcherMaxRequestsPerHost: Int
        get() = HTTP_DISPATCHER_MAX_REQUESTS_PER_HOST

    val relayMaxConcurrent: Int
        get() = DEFAULT_RELAY_MAX_CONCURRENT

    /** Returns UPLOAD then DOWNLOAD approximate LAN bytes since last call, then resets counters. */
    fun drainLanByteCounters(): Pair<Long, Long> {
        // getAndSet reads and zeroes each counter atomically, so bytes added concurrently land in
        // this drain or the next. The two counters are not read as one snapshot.
        val up = lanBytesUpPending.getAndSet(0L)
        val down = lanBytesDownPending.getAndSet(0L)
        return Pair(up, down)
    }

    /** Drops pooled connections; failures are ignored. */
    fun nudgeAfterTunnelMediaClosed() {
        try {
            // Closing idle pooled connections makes later calls open new ones.
            httpClient?.connectionPool?.evictAll()
        } catch (_: Exception) {
        }
    }

    fun init(app: Application) {
        // Repeat calls keep the first client and the Application captured by its interceptor.
        if (httpClient != null) return

        val interceptor = Interceptor { chain ->
            val device = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
            // The device id is looked up on every request, not once at init.
            val deviceId = DeviceIdManager.getOrCreateDeviceId(app)
            val requestWithDevice = chain.request().newBuilder()
                .addHeader("X-Backy-Device", device)
                .addHeader("X-Backy-Device-Id", deviceId)
                .build()
            val response = chain.proceed(requestWithDevice)
            val path = requestWithDevice.url.encodedPath
            val isHealth = path.endsWith("/health")
            val isBinaryRelay = skipPeekBodyForHost(requestWithDevice.url.host)
            // Health checks and backy.lan/backy.tunnel bodies are never peeked, so large binary
            // transfers aren't buffered. Other bodies are peeked up to 8192 bytes without
            // consuming the stream, so the caller still reads them in full.
            val responseBody = if (isBinaryRelay || isHealth) null else {
                try {
                    response.peekBody(8192).string()
                } catch (_: Exception) {
                    null
                }
            }
            // Logs at most 500 characters of the body. Relay hosts log "(relay/binary)", and
            // health checks or failed peeks on other hosts log null.
            val safeBody = responseBody?.take(500)
                ?: if (skipPeekBodyForHost(requestWithDevice.url.host)) "(relay/binary)" else null
            NetworkLogCollector.log(
                requestWithDevice.method,
                requestWithDevice.url.toString(),
                response.code,
                safeBody,
            )
            response
        }

        // Added after the logging interceptor, so tunneled calls are logged too, with device
        // headers already attached.
        val relayInterceptor = Interceptor { chain ->
            val url = chain.request().url
            if (url.host != BackyTunnelConstants.TUNNEL_HOST) {
                return@Interceptor chain.proceed(chain.request())
            }
            // An IOException surfaces to callers like a network failure, through onFailure or a
            // thrown execute.
            val session = relaySession ?: throw IOException("Remote desktop session not ready")
            relayConcurrency.acquire()
            try {
                session.executeTunnel(chain)
            } finally {
                relayConcurrency.release()
            }
        }

        val dispatcher = Dispatcher().apply {
            // Only maxRequestsPerHost differs from OkHttp's defaults; at 32, parallel calls to the
            // single desktop host run at once instead of queuing after 5.
            maxRequests = HTTP_DISPATCHER_MAX_REQUESTS
            maxRequestsPerHost = HTTP_DISPATCHER_MAX_REQUESTS_PER_HOST
        }

        // Zero read and write timeouts mean no limit, so long streams and uploads are never cut
        // off; only connecting is capped at 30 s.
        httpClient = OkHttpClient.Builder()
            .dispatcher(dispatcher)
            // Resolve `backy.lan` to the bound desktop IP.
            .dns(BackyLanDns)
            .eventListener(lanTrafficListener)
            .addInterceptor(interceptor)
            .addInterceptor(relayInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    }
}
