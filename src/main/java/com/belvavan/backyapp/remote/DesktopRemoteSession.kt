/*
 * Relays HTTP requests from OkHttp to a paired desktop, using a signaling WebSocket and, once
 * negotiated, a WebRTC data channel. connectSignalingOnly opens and registers the socket.
 * startWebRtcForRemoteTunnel then builds a peer connection on the single rtcExecutor thread and
 * sends an offer; answers and ICE candidates come back through handleSignalingJson. executeTunnel
 * turns each request into relay_h1 start/data/end frames tagged with a random rid and parks a
 * RelayWaiter in pending. Response frames routed by rid fill that waiter's header latch and body
 * pipe. Teardown fails every waiter still in pending, so blocked callers return with an
 * IOException instead of hanging.
 */
package com.belvavan.backyapp.remote

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.discovery.DesktopLinkKind
import java.io.IOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Keeps one signaling WebSocket registered as `backy-android-<id>`, a WebRTC data channel to the desktop,
 * and relays OkHttp requests to the desktop over them.
 */
class DesktopRemoteSession private constructor(appContext: Context) {
    /**
     * The application context is kept rather than the passed one, because this object lives as a
     * process-wide singleton.
     */
    private val appCtx = appContext.applicationContext

    companion object {
        private const val TAG = "DesktopRemoteSession"

        /** Filter Logcat for lines from this app during signaling debugging. */
        private const val LOG_SIGNALING = "BackySignaling"

        /**
         * Double-checked singleton: the volatile read lets getInstance skip the lock once an
         * instance exists.
         */
        @Volatile
        private var instance: DesktopRemoteSession? = null

        /**
         * Process-wide, not per instance, so PeerConnectionFactory.initialize runs at most once
         * even if shutdown clears the singleton and a new instance is built.
         */
        private val webrtcInitialized = AtomicBoolean(false)

        /**
         * Any context may be passed; only its application context is used. Concurrent first calls
         * get the same instance because creation is re-checked inside the lock.
         */
        fun getInstance(appContext: Context): DesktopRemoteSession {
            val app = appContext.applicationContext
            return instance ?: synchronized(this) {
                instance ?: DesktopRemoteSession(app).also { instance = it }
            }
        }
    }

    /**
     * Filled from the server's "registered" reply and included in every later register frame sent
     * from onOpen; it is never cleared here, so it survives disconnectForBackground and
     * reconnects.
     */
    @Volatile
    private var signalingSessionToken: String? = null

    /**
     * Characters other than letters, digits and '-' are dropped from the stored device id, so an
     * id of "ab:12_c" becomes "backy-android-ab12c".
     */
    internal val mobileDeviceId: String =
        "backy-android-" + DeviceIdManager.getOrCreateDeviceId(appCtx).filter { it.isLetterOrDigit() || it == '-' }

    /**
     * Read from the store on every call, so a newly paired desktop id takes effect on the next
     * outgoing frame without reconnecting.
     */
    internal fun desktopSignalingTargetId(): String = DesktopSignalingIdStore.get(appCtx)

    fun signalingDeviceId(): String = mobileDeviceId

    /** True after successful WebSocket open to signaling (Render). */
    fun isSignalingConnected(): Boolean = signalingConnected

    /**
     * Builds a fresh client each time so it follows whichever network is active at the moment.
     * Zero read and write timeouts keep the long-lived WebSocket from timing out between messages,
     * and the 25 s protocol ping keeps it alive.
     */
    private fun buildSignalClientForCurrentNetwork(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .pingInterval(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
        val cm = appCtx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        if (net != null) {
            // Binding sockets and DNS to the active network is best effort; if it throws, the
            // builder keeps OkHttp's default socket factory and resolver and the client is still
            // built.
            try {
                builder.socketFactory(net.socketFactory)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.dns(NetworkDns(net))
                }
            } catch (e: Exception) {
                Log.w(TAG, "Network bind for signaling: ${e.message}")
            }
        } else {
            Log.w(LOG_SIGNALING, "No activeNetwork — signaling may fail (enable Wi‑Fi or cellular)")
        }
        return builder.build()
    }

    /**
     * Holds a single listener; setLinkKindListener replaces it rather than adding one. The default
     * does nothing.
     */
    private var linkKindListener: (DesktopLinkKind) -> Unit = {}

    fun setLinkKindListener(listener: (DesktopLinkKind) -> Unit) {
        linkKindListener = listener
    }

    /** Bytes sent to desktop as [relay_h1] frames. */
    private val relayBytesUpPending = AtomicLong(0)

    /** Bytes received from desktop as relay responses. */
    private val relayBytesDownPending = AtomicLong(0)

    /**
     * Zero and negative counts are ignored, so the pending total only grows.
     */
    private fun recordRelayUpload(byteCount: Int) {
        if (byteCount > 0) relayBytesUpPending.addAndGet(byteCount.toLong())
    }

    internal fun recordRelayDownload(byteCount: Int) {
        if (byteCount > 0) relayBytesDownPending.addAndGet(byteCount.toLong())
    }

    /** Drains accumulated relay byte deltas since last call. */
    fun drainRelayByteCounters(): Pair<Long, Long> {
        val up = relayBytesUpPending.getAndSet(0)
        val down = relayBytesDownPending.getAndSet(0)
        return up to down
    }

    /** OkHttp WebSocket to signaling (Render). */
    @Volatile
    private var webSocket: WebSocket? = null

    /**
     * A separate client with 15 s limits, not bound to the active network, used only for the ICE
     * server list fetched during offer setup.
     */
    private val iceFetchClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

    /**
     * One thread runs all peer connection work: offer creation, applying remote descriptions,
     * adding candidates and teardown. This keeps these steps in order and never concurrent.
     */
    internal val rtcExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * signalingConnectLock serializes whole connect attempts. wsLock guards the webSocket field,
     * the remote-description flag and the ICE buffer, and is held around every send.
     */
    private val signalingConnectLock = Any()
    internal val wsLock = Any()
    /**
     * Holds the current keep-alive thread so a new loop can interrupt the old one before starting.
     */
    private var signalingJsonPingThread: Thread? = null

    @Volatile
    private var signalingConnected = false

    /** Set once the peer connection is created in [startWebRtcOfferAsync]. */
    @Volatile
    private var peerConnection: PeerConnection? = null

    @Volatile
    private var dataChannel: DataChannel? = null

    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var eglRoot: EglBase? = null

    /**
     * When true and the data channel is OPEN, sendRelayPhase writes relay frames to the channel
     * instead of the WebSocket. Teardown resets it to false.
     */
    @Volatile
    internal var useDataChannelForRelay = false

    /** Main-thread handler for the pending link-kind fallback. */
    internal val linkKindFallbackHandler = Handler(Looper.getMainLooper())
    /**
     * Scheduled on linkKindFallbackHandler; shutdownPeerBlocking removes it so it cannot fire
     * after the peer is gone.
     */
    @Volatile
    internal var linkKindFallbackRunnable: Runnable? = null

    @Volatile
    private var statsThread: Thread? = null
    /**
     * The four quality fields are null until a sample yields a value; stopStatsPolling nulls them
     * again.
     */
    private val webrtcRttMs = AtomicReference<Long?>(null)
    private val webrtcLossPct = AtomicReference<Int?>(null)
    private val webrtcUpBps = AtomicReference<Long?>(null)
    private val webrtcDownBps = AtomicReference<Long?>(null)
    /**
     * A value of -1 means there is no byte baseline yet, and a time of 0 means there is no
     * previous sample, so the next sample only records a baseline.
     */
    private val prevStatsSentBytes = AtomicLong(-1L)
    private val prevStatsRecvBytes = AtomicLong(-1L)
    private val prevStatsAtMs = AtomicLong(0L)

    @Volatile
    private var linkKind: DesktopLinkKind = DesktopLinkKind.WebSocketRelay

    /**
     * The field is written before the listener runs, so currentLinkKind already reflects the new
     * value inside the callback. A listener exception is swallowed and never reaches the caller.
     */
    internal fun setLinkKind(value: DesktopLinkKind) {
        linkKind = value
        try {
            linkKindListener.invoke(value)
        } catch (_: Exception) {
        }
    }

    fun currentLinkKind(): DesktopLinkKind = linkKind

    /**
     * Each field is read separately, so a snapshot taken during a sample may mix values from two
     * samples.
     */
    fun latestWebRtcQualitySnapshot(): WebRtcQualitySnapshot =
        WebRtcQualitySnapshot(
            webrtcRttMs.get(),
            webrtcLossPct.get(),
            webrtcUpBps.get(),
            webrtcDownBps.get(),
        )

    /**
     * Clears the baselines along with the thread, so after a restart the first sample sets a new
     * baseline instead of computing rates across the gap.
     */
    internal fun stopStatsPolling() {
        statsThread?.interrupt()
        statsThread = null
        webrtcRttMs.set(null)
        webrtcLossPct.set(null)
        webrtcUpBps.set(null)
        webrtcDownBps.set(null)
        prevStatsSentBytes.set(-1L)
        prevStatsRecvBytes.set(-1L)
        prevStatsAtMs.set(0L)
    }

    /**
     * Stops any earlier poller first, so at most one stats thread is running through this method.
     * It is a daemon thread, so it does not keep the process alive.
     */
    internal fun startStatsPolling() {
        stopStatsPolling()
        val thread = Thread(
            {
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        sampleWebRtcStatsOnce()
                        Thread.sleep(2500)
                    } catch (_: InterruptedException) {
                        Thread.currentThread().interrupt()
                    } catch (_: Exception) {
                    }
                }
            },
            "backy-webrtc-stats",
        )
        thread.isDaemon = true
        thread.start()
        statsThread = thread
    }

    /**
     * getStats reports asynchronously, so values are stored when the callback runs, not when this
     * returns. With no peer connection the sample is skipped.
     */
    private fun sampleWebRtcStatsOnce() {
        val pc = peerConnection ?: return
        pc.getStats({ reports ->
            try {
                var rtt: Long? = null
                var lost = 0L
                var recvPk = 0L
                var bytesSent: Long? = null
                var bytesRecv: Long? = null
                // Only "ssrc" reports count, and their counters are summed across all of them. The
                // round-trip time keeps the last value seen.
                for (stats in reports ?: emptyArray()) {
                    if (stats.type != "ssrc") continue
                    for (v in stats.values) {
                        when (v.name) {
                            "packetsLost" -> lost += v.value.toLongOrNull() ?: 0L
                            "packetsReceived" -> recvPk += v.value.toLongOrNull() ?: 0L
                            "bytesSent" -> bytesSent = (bytesSent ?: 0L) + (v.value.toLongOrNull() ?: 0L)
                            "bytesReceived" -> bytesRecv = (bytesRecv ?: 0L) + (v.value.toLongOrNull() ?: 0L)
                            "googRtt" -> rtt = v.value.toDoubleOrNull()?.toLong()
                            else -> {}
                        }
                    }
                }
                webrtcRttMs.set(rtt)
                // Loss is lost packets over received plus lost: 5 lost and 95 received give 5 %.
                // With no packets at all, the previous percentage is kept.
                val denom = recvPk + lost
                if (denom > 0L) {
                    webrtcLossPct.set((lost * 100.0 / denom).toInt().coerceIn(0, 100))
                }
                // The rate is the byte delta times 1000 over the elapsed milliseconds. If
                // bytesSent grows from 10000 to 15000 over 2500 ms, the upload rate is
                // 5000*1000/2500 = 2000 bytes per second. Negative deltas are clamped to 0.
                val now = System.currentTimeMillis()
                val prevMs = prevStatsAtMs.getAndSet(now)
                if (prevMs > 0L && bytesSent != null && bytesRecv != null) {
                    // Forcing at least 1 ms avoids dividing by zero when two callbacks land in the
                    // same millisecond.
                    val elapsedMs = (now - prevMs).coerceAtLeast(1L)
                    val prevSent = prevStatsSentBytes.getAndSet(bytesSent)
                    val prevRecv = prevStatsRecvBytes.getAndSet(bytesRecv)
                    if (prevSent >= 0L && prevRecv >= 0L) {
                        webrtcUpBps.set((bytesSent - prevSent).coerceAtLeast(0) * 1000L / elapsedMs)
                        webrtcDownBps.set((bytesRecv - prevRecv).coerceAtLeast(0) * 1000L / elapsedMs)
                    }
                } else {
                    if (bytesSent != null) prevStatsSentBytes.set(bytesSent)
                    if (bytesRecv != null) prevStatsRecvBytes.set(bytesRecv)
                }
            } catch (_: Exception) {
            }
        }, null)
    }

    /**
     * Maps request id to its waiter. An entry leaves on the "end" frame, on fail, or when
     * executeTunnel's wait throws.
     */
    private val pending = ConcurrentHashMap<String, RelayWaiter>()

    /**
     * Maps echo nonce to the latch relayEchoPing waits on. relayEchoPing's finally, a matching
     * reply, or shutdownWsOnly removes it.
     */
    private val echoLatches = ConcurrentHashMap<String, CountDownLatch>()

    /** Buffer ICE until remote SDP is applied (answer received). */
    internal val remoteIceBuffer = mutableListOf<IceCandidate>()

    @Volatile
    internal var remoteDescriptionSet = false

    /** Forwards local ICE candidates to the desktop over signaling. */
    private val pcObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate?) {
            if (candidate == null) return
            val msg = JSONObject()
            msg.put("type", "candidate")
            msg.put("deviceId", mobileDeviceId)
            msg.put("targetId", desktopSignalingTargetId())
            val payload = JSONObject()
            payload.put("candidate", candidate.sdp)
            payload.put("sdpMid", candidate.sdpMid)
            payload.put("sdpMLineIndex", candidate.sdpMLineIndex)
            msg.put("payload", payload)
            sendJson(msg)
        }

        override fun onAddStream(stream: MediaStream?) {}

        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}

        override fun onDataChannel(dc: DataChannel?) {}

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}

        override fun onRemoveStream(stream: MediaStream?) {}

        override fun onRenegotiationNeeded() {}

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    }

    /**
     * Starts the signaling WebSocket and registers; blocks until registered or failure.
     * 1) HTTPS /status preflight (TLS + Render routing) — same host as the WebSocket.
     * 2) WebSocket connect to [BackyTunnelConstants.signalingWebSocketUrlString].
     * Logcat filter: `BackySignaling`
     */
    fun connectSignalingOnly(
        timeoutSec: Long = 25,
        forceReconnect: Boolean = false,
    ): SignalingConnectResult {
        // The whole attempt runs under this lock, so a concurrent caller waits and then usually
        // takes the already-connected path.
        synchronized(signalingConnectLock) {
        if (!forceReconnect) {
            synchronized(wsLock) {
                // Both the flag and a stored socket must be present, so a socket that opened but
                // failed registration does not count as connected.
                if (signalingConnected && webSocket != null) {
                    Log.d(TAG, "Signaling already registered as $mobileDeviceId")
                    return SignalingConnectResult(true, "already connected as $mobileDeviceId")
                }
            }
        }
        // Any previous socket is closed and its in-flight relays are failed before the new one is
        // built, even when forceReconnect is false and the old socket was half dead.
        shutdownWsOnly()
        signalingConnected = false

        // onOpen, onFailure and onClosed all count this down. failure tells a failed wake-up from
        // a real open.
        val opened = CountDownLatch(1)
        val failure = AtomicReference<Exception?>(null)
        val signalClient = buildSignalClientForCurrentNetwork()

        // The HTTPS probe only adds detail to the result text; its failure does not stop the
        // WebSocket attempt.
        val httpProbe = StringBuilder()
        try {
            val statusReq = Request.Builder()
                .url("${BackyTunnelConstants.signalingProbeBaseUrl()}/status")
                .get()
                .header("User-Agent", "Backy-Android/1.0")
                .build()
            signalClient.newCall(statusReq).execute().use { resp ->
                httpProbe.append("HTTP /status=").append(resp.code)
                Log.i(LOG_SIGNALING, "HTTPS /status preflight code=${resp.code}")
            }
        } catch (e: Exception) {
            httpProbe.append("HTTP /status FAIL: ").append(e.javaClass.simpleName).append(" ").append(e.message)
            Log.e(LOG_SIGNALING, "HTTPS /status preflight failed (TLS/DNS/routing): ${e.message}", e)
        }

        val req = Request.Builder()
            .url(BackyTunnelConstants.signalingWebSocketUrlString())
            .header("User-Agent", "Backy-Android/1.0")
            .header("Origin", BackyTunnelConstants.signalingProbeBaseUrl())
            .build()
        // The socket is stored in onOpen, not here, so until it opens sendRaw has nothing to send
        // on.
        signalClient.newWebSocket(req, newSignalingListener(opened, failure))

        // On timeout the socket is torn down; a late onOpen then stores a socket that nothing
        // waits for.
        if (!opened.await(timeoutSec, TimeUnit.SECONDS)) {
            Log.e(TAG, "Signaling WebSocket open timeout after ${timeoutSec}s")
            Log.e(
                LOG_SIGNALING,
                "WebSocket OPEN timeout after ${timeoutSec}s — if HTTPS preflight was OK, Render may be cold; retry."
            )
            shutdownWsOnly()
            signalingConnected = false
            return SignalingConnectResult(
                false,
                "WebSocket onOpen TIMEOUT after ${timeoutSec}s | $httpProbe",
            )
        }
        // onFailure sets failure before counting down, so a connection refused within the timeout
        // lands here instead of in the timeout branch.
        failure.get()?.let { e ->
            Log.e(TAG, "Signaling failed: ${e.message}", e)
            Log.e(LOG_SIGNALING, "WebSocket error: ${e.message}", e)
            signalingConnected = false
            return SignalingConnectResult(
                false,
                "WebSocket: ${e.javaClass.simpleName}: ${e.message} | $httpProbe",
            )
        }
        // Set once the register frame has been sent in onOpen; no server acknowledgment is
        // awaited, so "registered" here means the frame went out.
        signalingConnected = true
        startSignalingJsonPingLoop()
        Log.i(TAG, "Signaling registered on server as $mobileDeviceId (WebRTC not started yet)")
        Log.i(LOG_SIGNALING, "Registered on Render as $mobileDeviceId")
        return SignalingConnectResult(true, "registered $mobileDeviceId | $httpProbe")
        }
    }

    /**
     * Interrupting wakes the ping thread from its sleep, which ends it.
     */
    private fun stopSignalingJsonPingLoop() {
        signalingJsonPingThread?.interrupt()
        signalingJsonPingThread = null
    }

    /**
     * Sends a JSON `ping` over the signaling WebSocket every 10 s while signaling is connected.
     */
    private fun startSignalingJsonPingLoop() {
        // Sleeps before each send, so the first ping goes 10 s after connect. The loop ends on
        // interrupt, on any send error, or when it finds signaling marked down while holding
        // wsLock.
        stopSignalingJsonPingLoop()
        val thread = Thread(
            {
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        Thread.sleep(10_000L)
                        synchronized(wsLock) {
                            if (!signalingConnected) return@Thread
                            val ws = webSocket
                            if (ws != null) {
                                val ping = JSONObject()
                                ping.put("type", "ping")
                                ping.put("deviceId", mobileDeviceId)
                                ws.send(ping.toString())
                            }
                        }
                    } catch (e: InterruptedException) {
                        return@Thread
                    } catch (e: Exception) {
                        Log.w(TAG, "signaling JSON ping: ${e.message}")
                        return@Thread
                    }
                }
            },
            "BackySignalingPing",
        )
        thread.start()
        signalingJsonPingThread = thread
    }

    /**
     * Starts ICE/offer after signaling is up. Blocks until the WebRTC offer has been sent (or failure).
     * Returns an error message for Settings UI, or null on success path.
     */
    fun startWebRtcForRemoteTunnel(timeoutSec: Long = 35L): String? {
        // WebRTC candidates and the offer travel over signaling, so nothing starts without it.
        if (!signalingConnected) {
            Log.e(TAG, "startWebRtcForRemoteTunnel: signaling not connected")
            return "signaling not connected"
        }
        // Any old peer is disposed before state resets. Relay traffic falls back to the WebSocket
        // until the new channel moves it.
        shutdownPeerBlocking()
        setLinkKind(DesktopLinkKind.WebSocketRelay)
        useDataChannelForRelay = false
        // The buffer and the flag are reset so candidates meant for the previous peer are not
        // applied to the new one.
        remoteIceBuffer.clear()
        synchronized(wsLock) {
            remoteDescriptionSet = false
        }

        val offerSentLatch = CountDownLatch(1)
        val errRef = AtomicReference<String?>(null)
        // The offer is built on rtcExecutor. Its callback, a crash, or a null peer connection
        // counts the latch down so this thread is released.
        rtcExecutor.execute {
            try {
                startWebRtcOfferAsync { offerSentLatch.countDown() }
            } catch (e: Exception) {
                Log.e(TAG, "WebRTC offer pipeline crashed", e)
                errRef.set("${e.javaClass.simpleName}: ${e.message}")
                offerSentLatch.countDown()
            }
        }
        try {
            // The wait is never under 35 s: a timeoutSec of 10 still waits 35 s.
            if (!offerSentLatch.await(timeoutSec.coerceAtLeast(35), TimeUnit.SECONDS)) {
                Log.e(TAG, "Timed out waiting for WebRTC offer")
                return "WebRTC offer TIMEOUT after ${timeoutSec.coerceAtLeast(35)}s"
            }
        } catch (e: Exception) {
            Log.e(TAG, "offerSentLatch await", e)
            return "offer await: ${e.javaClass.simpleName}: ${e.message}"
        }
        // Null unless the offer task threw, in which case its error text is returned.
        return errRef.get()
    }

    /**
     * True only if both steps succeed. With the default of 25 s, signaling gets 25 s and the offer
     * wait gets 35 s.
     */
    fun connectBlocking(timeoutSec: Long = 25): Boolean {
        val result = connectSignalingOnly(timeoutSec, forceReconnect = false)
        if (!result.ok) return false
        return startWebRtcForRemoteTunnel(timeoutSec.coerceAtLeast(35)) == null
    }

    /**
     * Queries Render signaling [GET /status] to see whether the expected desktop id
     * from [DesktopSignalingIdStore] is currently connected.
     *
     * @return `true` = desktop id is on the server’s `devices` list;
     * `false` = parsed OK but that device is not connected;
     * `null` = empty expected id, HTTP/parse error, or unreachable.
     */
    fun isExpectedDesktopListedOnRender(timeoutSec: Long = 8): Boolean? {
        // Each call builds a network-bound client with its own connect, read and overall timeouts;
        // the overall limit is 2 s longer. A non-2xx reply or an unreadable body gives null, and a
        // reply without a devices array gives false.
        val expected = DesktopSignalingIdStore.get(appCtx).trim()
        if (expected.isBlank()) return null
        return try {
            val client = buildSignalClientForCurrentNetwork()
            val longClient = client.newBuilder()
                .connectTimeout(timeoutSec, TimeUnit.SECONDS)
                .readTimeout(timeoutSec, TimeUnit.SECONDS)
                .callTimeout(timeoutSec + 2, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder()
                .url("${BackyTunnelConstants.signalingProbeBaseUrl()}/status")
                .get()
                .header("User-Agent", "Backy-Android/1.0")
                .build()
            longClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val root = JSONObject(body)
                val arr = root.optJSONArray("devices") ?: return false
                // Entries are trimmed and blanks dropped before the exact, case-sensitive match
                // against the trimmed stored id.
                val ids = buildList {
                    for (i in 0 until arr.length()) {
                        arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { add(it) }
                    }
                }
                ids.contains(expected)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Render /status check failed: ${e.message}")
            null
        }
    }

    /**
     * True if this phone’s signaling id appears on Render’s [GET /status] device list.
     */
    fun isMobileListedOnRender(timeoutSec: Long = 8): Boolean? {
        // Same request and outcomes as the desktop check, but the listed entries are compared
        // exactly without trimming. The first match returns true.
        val me = mobileDeviceId.trim()
        if (me.isBlank()) return null
        return try {
            val client = buildSignalClientForCurrentNetwork()
            val longClient = client.newBuilder()
                .connectTimeout(timeoutSec, TimeUnit.SECONDS)
                .readTimeout(timeoutSec, TimeUnit.SECONDS)
                .callTimeout(timeoutSec + 2, TimeUnit.SECONDS)
                .build()
            val req = Request.Builder()
                .url("${BackyTunnelConstants.signalingProbeBaseUrl()}/status")
                .get()
                .header("User-Agent", "Backy-Android/1.0")
                .build()
            longClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val root = JSONObject(body)
                val arr = root.optJSONArray("devices") ?: return false
                for (i in 0 until arr.length()) {
                    if (me == arr.optString(i)) return true
                }
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Render /status check (mobile): ${e.message}")
            null
        }
    }

    /**
     * Each connect attempt gets its own listener, which captures that attempt's latch and failure
     * slot.
     */
    private fun newSignalingListener(
        openLatch: CountDownLatch,
        failRef: AtomicReference<Exception?>,
    ): WebSocketListener {
        return object : WebSocketListener() {
            /**
             * The socket is stored before registering so sendRaw can find it. The latch is
             * released only after the register frame is queued.
             */
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(wsLock) {
                    this@DesktopRemoteSession.webSocket = webSocket
                }
                Log.i(TAG, "Signaling WebSocket open (code=${response.code}) register=$mobileDeviceId")
                val reg = JSONObject()
                reg.put("type", "register")
                reg.put("deviceId", mobileDeviceId)
                signalingSessionToken?.let { token -> reg.put("sessionToken", token) }
                sendRaw(reg)
                openLatch.countDown()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not valid JSON are dropped. The download counter counts relay
                // responses by the UTF-8 size of the whole frame, envelope included.
                val json = try { JSONObject(text) } catch (_: Exception) { return }
                if (json.optString("type") == "relay_h1_res") {
                    recordRelayDownload(text.toByteArray(Charsets.UTF_8).size)
                }
                handleSignalingJson(json)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(wsLock) {
                    // Callbacks from a socket that a reconnect has already replaced are ignored,
                    // so they cannot clear the current one. A socket that fails before opening was
                    // never stored, and its failure is reported.
                    val current = this@DesktopRemoteSession.webSocket
                    if (current != null && webSocket !== current) return
                    this@DesktopRemoteSession.webSocket = null
                }
                // Past the stale-socket check, a failure tears signaling down: the ping loop stops
                // and every waiting relay request fails with the cause.
                stopSignalingJsonPingLoop()
                Log.e(TAG, "Signaling WebSocket failure: ${t.message} http=${response?.code}", t)
                Log.e(LOG_SIGNALING, "WebSocket onFailure http=${response?.code} msg=${t.message}", t)
                signalingConnected = false
                failPendingRelayWaiters("signaling WebSocket failure: ${t.message}")
                // A non-Exception Throwable is wrapped in an IOException so failRef always holds
                // an Exception.
                failRef.set(t as? Exception ?: IOException(t.message))
                openLatch.countDown()
            }

            /**
             * Only marks signaling down; the socket field is cleared later in onClosed.
             */
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(wsLock) {
                    if (webSocket !== this@DesktopRemoteSession.webSocket) return
                }
                signalingConnected = false
            }

            /**
             * Ignored for a socket that is no longer current, including one cleared by
             * shutdownWsOnly, since that method sets the field to null before close completes.
             */
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(wsLock) {
                    if (webSocket !== this@DesktopRemoteSession.webSocket) return
                    this@DesktopRemoteSession.webSocket = null
                }
                stopSignalingJsonPingLoop()
                signalingConnected = false
                failPendingRelayWaiters("signaling WebSocket closed: $code $reason")
                openLatch.countDown()
            }
        }
    }

    /**
     * Runs on rtcExecutor. Each call creates a fresh EGL context, audio module and factory, which
     * shutdownPeerBlocking later releases. fetchIceServers makes a blocking HTTP call on this same
     * thread.
     */
    private fun startWebRtcOfferAsync(onOfferSent: () -> Unit) {
        if (webrtcInitialized.compareAndSet(false, true)) {
            val options = PeerConnectionFactory.InitializationOptions.builder(appCtx)
                .createInitializationOptions()
            PeerConnectionFactory.initialize(options)
        }
        eglRoot = EglBase.create()
        val adm = JavaAudioDeviceModule.builder(appCtx).createAudioDeviceModule()
        audioDeviceModule = adm
        val encoderFactory = DefaultVideoEncoderFactory(eglRoot!!.eglBaseContext, true, true)
        val decoderFactory = DefaultVideoDecoderFactory(eglRoot!!.eglBaseContext)
        val factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(encoderFactory)
            .setVideoDecoderFactory(decoderFactory)
            .createPeerConnectionFactory()
        peerConnectionFactory = factory
        val ice = fetchIceServers()
        val rtcConfig = PeerConnection.RTCConfiguration(ice)
        val pc = factory.createPeerConnection(rtcConfig, pcObserver)
        // The callback is still invoked on failure so the caller is released instead of waiting
        // out its timeout.
        if (pc == null) {
            Log.e(TAG, "createPeerConnection returned null (check WebRTC native / audio module)")
            onOfferSent()
            return
        }
        peerConnection = pc
        // The ordered data channel is created before createOffer, so the offer includes it.
        val dcInit = DataChannel.Init().apply { ordered = true }
        val dc = pc.createDataChannel(BackyTunnelConstants.DATA_CHANNEL_LABEL, dcInit)
        dataChannel = dc
        dc.registerObserver(DataChannelObserver(dc, this))
        val sdpConstraints = MediaConstraints()
        pc.createOffer(OfferSdpObserver(onOfferSent, this, pc), sdpConstraints)
    }

    /**
     * Any other type, such as ROLLBACK, is sent as "offer".
     */
    internal fun sdpTypeToString(type: SessionDescription.Type): String = when (type) {
        SessionDescription.Type.OFFER -> "offer"
        SessionDescription.Type.ANSWER -> "answer"
        SessionDescription.Type.PRANSWER -> "pranswer"
        else -> "offer"
    }

    /**
     * Falls back to the single built-in STUN entry on any exception, a non-2xx reply, a missing
     * iceServers array, or an empty result.
     */
    private fun fetchIceServers(): List<PeerConnection.IceServer> {
        val defaultList = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
        )
        return try {
            val req = Request.Builder()
                .url("${BackyTunnelConstants.signalingProbeBaseUrl()}/ice-servers")
                .get()
                .build()
            iceFetchClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return defaultList
                val body = resp.body?.string() ?: return defaultList
                val json = JSONObject(body)
                val arr = json.optJSONArray("iceServers") ?: return defaultList
                val out = mutableListOf<PeerConnection.IceServer>()
                for (i in 0 until arr.length()) {
                    val entry = arr.optJSONObject(i) ?: continue
                    val urls = entry.opt("urls")
                    // Credentials belong to the entry, so an entry with two URLs and a credential
                    // yields two IceServer objects sharing the same username and password.
                    fun addServer(url: String) {
                        val builder = PeerConnection.IceServer.builder(url)
                        if (entry.has("username")) builder.setUsername(entry.optString("username"))
                        if (entry.has("credential")) builder.setPassword(entry.optString("credential"))
                        out.add(builder.createIceServer())
                    }
                    // urls may be one string or an array. Unreadable array items are skipped, and
                    // entries with any other urls type add nothing.
                    when (urls) {
                        is String -> addServer(urls)
                        is JSONArray -> {
                            for (j in 0 until urls.length()) {
                                val u = try {
                                    urls.getString(j)
                                } catch (_: Exception) {
                                    null
                                } ?: continue
                                addServer(u)
                            }
                        }
                    }
                }
                if (out.isEmpty()) defaultList else out
            }
        } catch (_: Exception) {
            defaultList
        }
    }

    /**
     * Runs on the WebSocket's reader thread. Anything that touches the peer connection is handed
     * to rtcExecutor, and unknown types are ignored.
     */
    private fun handleSignalingJson(msg: JSONObject) {
        when (msg.optString("type")) {
            "registered" -> {
                // A blank or missing token leaves the stored token unchanged.
                val token = msg.optString("sessionToken", null)
                if (!token.isNullOrBlank()) {
                    signalingSessionToken = token
                    Log.i(TAG, "Signaling session token received — will include on reconnect")
                }
            }
            "answer" -> {
                // A payload without sdp is dropped. A type of "offer" in any case maps to OFFER,
                // and anything else, including a missing type, maps to ANSWER.
                val raw = msg.optJSONObject("payload") ?: return
                val sdp = raw.optString("sdp", null) ?: return
                val typ = msg.optJSONObject("payload")?.optString("type", "answer") ?: "answer"
                val type = when (typ.lowercase(Locale.ROOT)) {
                    "offer" -> SessionDescription.Type.OFFER
                    else -> SessionDescription.Type.ANSWER
                }
                rtcExecutor.execute {
                    val pc = peerConnection ?: return@execute
                    pc.setRemoteDescription(
                        RemoteDescriptionObserver(this, pc),
                        SessionDescription(type, sdp),
                    )
                }
            }
            "relay_h1_res" -> {
                // The payload may arrive as a nested object or as a JSON string; both become text
                // for dispatchRelayH1ResJson.
                val payload = msg.opt("payload") ?: return
                val text = when (payload) {
                    is JSONObject -> payload.toString()
                    is String -> payload
                    else -> return
                }
                dispatchRelayH1ResJson(text)
            }
            "relay_echo_res" -> {
                // Removing the latch before counting down means a duplicate reply finds nothing. A
                // nonce nobody waits for is only logged.
                val payload = msg.optJSONObject("payload") ?: return
                val nonce = payload.optString("nonce", null) ?: return
                echoLatches.remove(nonce)?.countDown()
                Log.i(LOG_SIGNALING, "relay_echo_res from desktop nonce=$nonce ok=${payload.optBoolean("ok", false)}")
            }
            "candidate" -> {
                // A missing sdpMid becomes "" and a missing index becomes 0. The flag is tested
                // under wsLock, so a candidate is either added now or buffered, never lost between
                // the two.
                val raw = msg.optJSONObject("payload") ?: return
                val cand = raw.optString("candidate", null) ?: return
                val mid = raw.optString("sdpMid", null)
                val mline = raw.optInt("sdpMLineIndex", 0)
                val ice = IceCandidate(mid ?: "", mline, cand)
                rtcExecutor.execute {
                    val pc = peerConnection ?: return@execute
                    synchronized(wsLock) {
                        if (remoteDescriptionSet) {
                            pc.addIceCandidate(ice)
                        } else {
                            remoteIceBuffer.add(ice)
                        }
                    }
                }
            }
        }
    }

    /**
     * Frames without a rid, or for a rid no longer in pending (for example after its waiter timed
     * out), are dropped.
     */
    internal fun dispatchRelayH1ResJson(text: String) {
        val json = try {
            JSONObject(text)
        } catch (_: Exception) {
            return
        }
        val rid = json.optString("rid", null) ?: return
        pending[rid]?.onJson(json)
    }

    /**
     * With no socket the frame is silently dropped, and OkHttp's boolean from send is ignored, so
     * callers cannot tell whether it went out.
     */
    private fun sendRaw(json: JSONObject) {
        synchronized(wsLock) {
            webSocket?.send(json.toString())
        }
    }

    internal fun sendJson(json: JSONObject) {
        sendRaw(json)
    }

    /**
     * Tests signaling WebSocket + desktop echo: sends [relay_echo]; desktop must reply [relay_echo_res].
     * Goes over the signaling WebSocket, not the WebRTC data channel.
     */
    fun relayEchoPing(timeoutMs: Long = 8_000L): Boolean {
        // The latch is registered before sending so a fast reply cannot arrive unmatched. finally
        // removes it whether or not the reply came.
        if (!signalingConnected) {
            Log.w(TAG, "relayEchoPing: signaling not connected")
            return false
        }
        val nonce = UUID.randomUUID().toString()
        val latch = CountDownLatch(1)
        echoLatches[nonce] = latch
        try {
            val msg = JSONObject().apply {
                put("type", "relay_echo")
                put("deviceId", mobileDeviceId)
                put("targetId", desktopSignalingTargetId())
                put("payload", JSONObject().put("nonce", nonce))
            }
            sendRaw(msg)
            val ok = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            if (!ok) {
                Log.w(LOG_SIGNALING, "relay_echo TIMEOUT after ${timeoutMs}ms — check desktop id matches ${desktopSignalingTargetId()} and PC is online")
            }
            return ok
        } finally {
            echoLatches.remove(nonce)
        }
    }

    /**
     * Sends a small `file_chunk` JSON to the paired desktop via Render signaling.
     */
    fun sendFileChunkPingToDesktop(): Boolean {
        // Returns true once the frame is handed to sendRaw, which does not confirm delivery.
        if (!signalingConnected) {
            Log.w(TAG, "sendFileChunkPingToDesktop: signaling not connected")
            return false
        }
        val stamp = System.currentTimeMillis()
        val payload = "android-file_chunk-$stamp"
        val msg = JSONObject().apply {
            put("type", "file_chunk")
            put("deviceId", mobileDeviceId)
            put("targetId", desktopSignalingTargetId())
            put("payload", payload)
        }
        sendRaw(msg)
        Log.i(LOG_SIGNALING, "Sent file_chunk → desktop: $payload")
        return true
    }

    /**
     * Sends text (truncated to 65536 chars) in the **payload** of a signaling `file_chunk` JSON frame.
     */
    fun sendFileChunkTextToDesktop(text: String): Boolean {
        if (!signalingConnected) {
            Log.w(TAG, "sendFileChunkTextToDesktop: signaling not connected")
            return false
        }
        // The limit counts characters, not bytes: 64 * 1024 = 65536 chars, which can be more bytes
        // in UTF-8.
        val payloadText = text.take(64 * 1024)
        val msg = JSONObject().apply {
            put("type", "file_chunk")
            put("deviceId", mobileDeviceId)
            put("targetId", desktopSignalingTargetId())
            put("payload", payloadText)
        }
        sendRaw(msg)
        Log.i(LOG_SIGNALING, "Sent file_chunk text len=${payloadText.length}")
        return true
    }

    /**
     * Fails relays, then the peer and then the socket. The singleton is cleared only if it still
     * points here, so getInstance afterwards builds a new session.
     */
    fun shutdown() {
        pending.values.forEach { it.fail(IOException("session closed")) }
        pending.clear()
        shutdownPeerBlocking()
        shutdownWsOnly()
        signalingConnected = false
        synchronized(DesktopRemoteSession::class.java) {
            if (instance === this) instance = null
        }
    }

    /**
     * Closes WebRTC data channel / peer connection but keeps signaling. Tunnel requests still in
     * flight fail, as on a signaling shutdown, instead of waiting for frames that may never come.
     */
    fun shutdownPeerOnly() {
        // Teardown runs first, then the relay requests still waiting are failed.
        shutdownPeerBlocking()
        failPendingRelayWaiters("peer closed")
    }

    /** Leaves signaling + WebRTC without clearing the shared instance. */
    fun disconnectForBackground() {
        // The socket teardown inside also fails waiting relays. The singleton and session token
        // stay, so a later connect reuses this object.
        shutdownPeerBlocking()
        shutdownWsOnly()
    }

    /**
     * Iterates over a copy because fail removes each waiter from pending.
     */
    private fun failPendingRelayWaiters(message: String) {
        val err = IOException(message)
        for (waiter in pending.values.toList()) {
            waiter.fail(err)
        }
    }

    private fun releaseRelayWaiter(rid: String) {
        pending.remove(rid)
    }

    /**
     * Echo latches are dropped without being counted down, so a waiting relayEchoPing returns
     * false at its own timeout. Close code 1000 is a normal closure.
     */
    private fun shutdownWsOnly() {
        stopSignalingJsonPingLoop()
        signalingConnected = false
        echoLatches.clear()
        failPendingRelayWaiters("signaling closed")
        synchronized(wsLock) {
            webSocket?.close(1000, null)
            webSocket = null
        }
    }

    /**
     * Flags and the main-thread fallback are cleared at once. The native objects are released on
     * rtcExecutor, after any queued offer or candidate work. The caller waits up to 8 s and
     * ignores a timeout.
     */
    private fun shutdownPeerBlocking() {
        useDataChannelForRelay = false
        stopStatsPolling()
        linkKindFallbackRunnable?.let { linkKindFallbackHandler.removeCallbacks(it) }
        linkKindFallbackRunnable = null
        try {
            val fut = rtcExecutor.submit {
                try {
                    // Released in dependency order: channel, connection, factory, audio module,
                    // EGL. Each step catches its own error so later ones still run.
                    dataChannel?.dispose()
                } catch (_: Exception) {
                }
                dataChannel = null
                try {
                    peerConnection?.close()
                } catch (_: Exception) {
                }
                peerConnection = null
                try {
                    peerConnectionFactory?.dispose()
                } catch (_: Exception) {
                }
                peerConnectionFactory = null
                try {
                    audioDeviceModule?.release()
                } catch (_: Exception) {
                }
                audioDeviceModule = null
                try {
                    eglRoot?.release()
                } catch (_: Exception) {
                }
                eglRoot = null
            }
            fut.get(8, TimeUnit.SECONDS)
        } catch (_: Exception) {
        }
    }

    /**
     * Sends [chain]'s request to the desktop as `relay_h1` start/data/end frames and waits for the relayed response.
     */
    fun executeTunnel(chain: Interceptor.Chain): Response {
        // The waiter is registered before the start frame goes out, so a fast head frame always
        // finds it. Headers travel as [name, value] pairs, with the body's media type added when
        // no Content-Type header is set.
        val request = chain.request()
        val sourceBody = request.body
        val rid = UUID.randomUUID().toString()
        val waiter = RelayWaiter(rid)
        pending[rid] = waiter
        val path = request.url.encodedPath
        val query = request.url.encodedQuery ?: ""
        val headersArr = JSONArray()
        for (i in 0 until request.headers.size) {
            headersArr.put(
                JSONArray()
                    .put(request.headers.name(i))
                    .put(request.headers.value(i))
            )
        }
        if (request.header("Content-Type").isNullOrBlank() && sourceBody?.contentType() != null) {
            headersArr.put(JSONArray().put("Content-Type").put(sourceBody.contentType().toString()))
        }
        val startPayload = JSONObject()
        startPayload.put("rid", rid)
        startPayload.put("phase", "start")
        startPayload.put("method", request.method)
        startPayload.put("path", path)
        startPayload.put("query", query)
        startPayload.put("headers", headersArr)
        sendRelayPhase(startPayload)
        // The whole body is buffered in memory, then sent as base64 chunks of at most 48 KiB. A
        // 100 KiB body becomes 48, 48 and 4 KiB frames, and each full chunk encodes to 65536
        // characters.
        if (sourceBody != null) {
            val buf = Buffer()
            sourceBody.writeTo(buf)
            val chunkBuf = ByteArray(48 * 1024)
            while (!buf.exhausted()) {
                val toRead = minOf(buf.size, chunkBuf.size.toLong()).toInt()
                val nRead = buf.read(chunkBuf, 0, toRead)
                if (nRead <= 0) break
                val b64 = Base64.encodeToString(chunkBuf, 0, nRead, Base64.NO_WRAP)
                val chunk = JSONObject()
                chunk.put("rid", rid)
                chunk.put("phase", "data")
                chunk.put("chunkB64", b64)
                sendRelayPhase(chunk)
            }
        }
        val end = JSONObject()
        end.put("rid", rid)
        end.put("phase", "end")
        sendRelayPhase(end)
        // On success the waiter is removed later by the "end" frame. On a timeout or error it is
        // removed here so pending does not keep it.
        return try {
            waiter.awaitResponse(request)
        } catch (e: Throwable) {
            releaseRelayWaiter(rid)
            throw e
        }
    }

    /**
     * Bytes are counted before the transport is chosen, so frames on either path count toward the
     * upload total.
     */
    private fun sendRelayPhase(payload: JSONObject) {
        val msg = JSONObject()
        msg.put("type", "relay_h1")
        msg.put("deviceId", mobileDeviceId)
        msg.put("targetId", desktopSignalingTargetId())
        msg.put("payload", payload)
        val wireText = msg.toString()
        recordRelayUpload(wireText.toByteArray(Charsets.UTF_8).size)
        val dc = dataChannel
        // The data channel is used only when the flag is set and the channel is OPEN. The frame
        // goes as a text message (binary=false); otherwise it falls back to the WebSocket.
        if (useDataChannelForRelay && dc != null && dc.state() == DataChannel.State.OPEN) {
            val bytes = wireText.toByteArray(Charsets.UTF_8)
            val buf = ByteBuffer.wrap(bytes)
            dc.send(DataChannel.Buffer(buf, false))
        } else {
            sendRaw(msg)
        }
    }

    /**
     * Holds one relayed response: the head frame fills status and headers and opens the latch,
     * data frames stream into a pipe, and "end" closes the pipe. The 256 KiB pipe buffer makes
     * writes block on the frame-delivering thread while it is full.
     */
    private inner class RelayWaiter(private val rid: String) {
        private val headLatch = CountDownLatch(1)
        @Volatile
        private var status = 0
        private var respHeaders = Headers.Builder()
        private val pipeOut = PipedOutputStream()
        private val pipeIn = PipedInputStream(pipeOut, 256 * 1024)
        private var error: Exception? = null

        fun onJson(obj: JSONObject) {
            when (obj.optString("phase")) {
                "head" -> {
                    // A head without status becomes 502. A non-blank message with status 400 or
                    // above becomes the error, so a 404 with message "not found" makes
                    // awaitResponse throw instead of returning a response.
                    status = obj.optInt("status", 502)
                    obj.optJSONArray("headers")?.let { ha ->
                        for (i in 0 until ha.length()) {
                            val pair = ha.optJSONArray(i) ?: continue
                            val name = pair.optString(0, null) ?: continue
                            val value = pair.optString(1, "")
                            respHeaders.add(name, value)
                        }
                    }
                    obj.optString("message", null)?.let { msg ->
                        if (msg.isNotBlank() && status >= 400) {
                            error = IOException(msg)
                        }
                    }
                    headLatch.countDown()
                }
                "data" -> {
                    // Empty chunks are skipped. A decode error is recorded but the pipe stays
                    // open, and awaitResponse only checks the error before returning.
                    val b64 = obj.optString("chunkB64", null) ?: return
                    try {
                        val raw = Base64.decode(b64, Base64.DEFAULT)
                        if (raw.isNotEmpty()) {
                            pipeOut.write(raw)
                        }
                    } catch (e: Exception) {
                        error = e
                    }
                }
                "end" -> {
                    try {
                        // Closing the writer gives the body reader end-of-stream once buffered
                        // bytes are drained. The waiter leaves pending either way.
                        pipeOut.close()
                    } catch (_: Exception) {
                    } finally {
                        releaseRelayWaiter(rid)
                    }
                }
            }
        }

        /**
         * Wakes awaitResponse if it is still waiting for the head and closes the pipe so a body
         * reader stops. Calling it more than once only repeats these steps.
         */
        fun fail(e: Exception) {
            error = e
            headLatch.countDown()
            try {
                pipeOut.close()
            } catch (_: Exception) {
            }
            releaseRelayWaiter(rid)
        }

        /**
         * Length and hop-by-hop headers are dropped because the body is streamed from the pipe. A
         * missing Content-Type is inferred: "/thumbnail/..." gives image/jpeg, and
         * "/file/clip.MP4" gives video/mp4.
         */
        private fun sanitizeRelayResponseHeaders(req: Request, headers: Headers): Headers {
            val builder = Headers.Builder()
            var hasContentType = false
            for (name in headers.names()) {
                val lower = name.lowercase(Locale.ROOT)
                if (lower == "content-length" ||
                    lower == "transfer-encoding" ||
                    lower == "connection" ||
                    lower == "keep-alive"
                ) {
                    continue
                }
                if (name.equals("Content-Type", ignoreCase = true)) hasContentType = true
                for (value in headers.values(name)) {
                    builder.add(name, value)
                }
            }
            if (!hasContentType) {
                val path = req.url.encodedPath
                val inferred = when {
                    path.startsWith("/thumbnail/") -> "image/jpeg"
                    path.startsWith("/file/") -> mimeFromEncodedPath(path)
                    else -> null
                }
                if (inferred != null) builder.add("Content-Type", inferred)
            }
            return builder.build()
        }

        /**
         * Matches the lowercased text after the last dot of the last segment. A trailing '/' gives
         * null, and a name without a dot or with an unknown extension gives image/jpeg.
         */
        private fun mimeFromEncodedPath(encodedPath: String): String? {
            val base = encodedPath.substringAfterLast('/')
            if (base.isEmpty()) return null
            return when (base.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                "jpg", "jpeg" -> "image/jpeg"
                "png" -> "image/png"
                "webp" -> "image/webp"
                "gif" -> "image/gif"
                "mp4" -> "video/mp4"
                "webm" -> "video/webm"
                "mkv" -> "video/x-matroska"
                "mov" -> "video/quicktime"
                "avi" -> "video/x-msvideo"
                else -> "image/jpeg"
            }
        }

        fun awaitResponse(original: Request): Response {
            // Only the head has a 20 s limit; the body then streams for as long as frames keep
            // coming.
            if (!headLatch.await(20, TimeUnit.SECONDS)) {
                fail(IOException("relay head timeout"))
                throw IOException("relay head timeout")
            }
            // An error set by fail or by an error head is thrown here instead of producing a
            // response.
            error?.let { throw it }
            val body = RelayResponseBody(
                sanitizeRelayResponseHeaders(original, respHeaders.build())["Content-Type"]?.toMediaTypeOrNull(),
                pipeIn,
            )
            // The reason phrase is "OK" for 2xx and "Error" otherwise. The body reads from the
            // pipe, so its bytes can keep arriving after this returns.
            return Response.Builder()
                .request(original)
                .protocol(Protocol.HTTP_1_1)
                .code(status)
                .message(if (status in 200..299) "OK" else "Error")
                .headers(sanitizeRelayResponseHeaders(original, respHeaders.build()))
                .body(body)
                .build()
        }
    }

}
