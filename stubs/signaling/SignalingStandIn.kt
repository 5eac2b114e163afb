/*
 * Stand-in for the signaling server and the back-office (../shared/DESKTOP-API.md §1.4, §9):
 * one in-process okhttp mockwebserver on 127.0.0.1 (port 0 picks a free one), over plain HTTP.
 * - WebSocket (any path with `Upgrade: websocket`): `register` → `registered` with a sessionToken,
 *   `ping` → `pong`, and every other frame routed by `targetId`; frames for the desktop's signaling
 *   id go to [DesktopAgent], which plays the desktop's part against a [DesktopStandIn].
 * - `GET /status` → `{"devices":[…]}`: the ids registered now, plus the desktop's while [desktopOnline].
 * - `GET /ice-servers` → `{"iceServers":[]}`: WebRTC cannot run here, so there is no STUN or TURN server.
 * - Back-office `POST /api/register/mobile` with `{"name","version",…}` → 204; bodies are kept.
 */
package stubs.signaling

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import stubs.desktop.DesktopStandIn
import stubs.desktop.Json
import stubs.desktop.str

class SignalingStandIn(
    private val desktop: DesktopStandIn,
    private val requestedPort: Int = 0,
    private val host: String = "127.0.0.1",
) {
    private var server: MockWebServer? = null

    /** Registered id → its WebSocket (the latest one when an id registers twice). */
    private val sockets = ConcurrentHashMap<String, WebSocket>()
    private val registrations = CopyOnWriteArrayList<Map<String, Any?>>()
    private val agent = DesktopAgent(desktop) { id -> sockets[id] }

    /** While false the desktop is off /status and frames addressed to it are dropped. */
    @Volatile var desktopOnline: Boolean = true

    val port: Int get() = server?.port ?: requestedPort

    /** Stands for `wss://signaling.example/`. */
    val wsUrl: String get() = "ws://$host:$port/"

    /** Stands for `https://signaling-host.example` (`/status`, `/ice-servers`, the WS Origin). */
    val httpsBaseUrl: String get() = "http://$host:$port"

    /** Stands for `https://office.example-site.example` (`/api/register/mobile`). */
    val officeBaseUrl: String get() = "http://$host:$port"

    fun start(): SignalingStandIn = apply {
        check(server == null) { "Already started" }
        server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
            }
            start(InetAddress.getByName(host), requestedPort)
        }
    }

    fun stop() {
        sockets.values.forEach { it.close(1001, "server stopping") }
        sockets.clear()
        agent.stop()
        server?.shutdown()
        server = null
    }

    /** The ids whose WebSocket is registered now (the phones; the desktop is played by the agent). */
    fun registeredIds(): List<String> = sockets.keys.sorted()

    /** The JSON bodies of the back-office registrations received, in order. */
    fun mobileRegistrations(): List<Map<String, Any?>> = registrations.toList()

    private fun handle(r: RecordedRequest): MockResponse {
        if (r.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            return MockResponse().withWebSocketUpgrade(Connection())
        }
        val path = r.requestUrl?.encodedPath ?: "/"
        return when {
            r.method == "GET" && path == "/status" -> json(200, mapOf("devices" to devices()))
            r.method == "GET" && path == "/ice-servers" -> json(200, mapOf("iceServers" to emptyList<Any>()))
            r.method == "POST" && path == "/api/register/mobile" -> {
                val body = runCatching { Json.readObject(r.body.readUtf8()) }.getOrNull()
                if (body?.str("name").isNullOrBlank()) {
                    json(400, mapOf("error" to "name is required"))
                } else {
                    registrations += body!!
                    MockResponse().setResponseCode(204)
                }
            }
            else -> json(404, mapOf("error" to "Not found: ${r.method} $path"))
        }
    }

    private fun devices(): List<String> =
        (sockets.keys.sorted() + listOfNotNull(desktop.signalingDeviceId.takeIf { desktopOnline })).distinct()

    private fun json(code: Int, body: Any?): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(Json.write(body))

    /** One phone's signaling WebSocket. */
    private inner class Connection : WebSocketListener() {
        @Volatile private var id: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { Json.readObject(text) }.getOrNull() ?: return
            when (msg.str("type")) {
                "register" -> {
                    val deviceId = msg.str("deviceId")?.trim().orEmpty()
                    if (deviceId.isEmpty()) {
                        webSocket.send(Json.write(mapOf("type" to "error", "message" to "deviceId is required")))
                        return
                    }
                    id = deviceId
                    sockets.put(deviceId, webSocket)?.takeIf { it !== webSocket }?.close(1000, "registered again")
                    val token = msg.str("sessionToken")?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
                    webSocket.send(Json.write(mapOf("type" to "registered", "deviceId" to deviceId, "sessionToken" to token)))
                }
                "ping" -> webSocket.send(Json.write(mapOf("type" to "pong")))
                else -> {
                    // Only a registered socket may send, and it speaks for its registered id.
                    val from = id ?: return
                    val target = msg.str("targetId")?.trim() ?: return
                    if (target == desktop.signalingDeviceId) {
                        if (desktopOnline) agent.onFrame(from, msg)
                    } else {
                        sockets[target]?.send(text)
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            drop(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(webSocket: WebSocket) {
            id?.let { sockets.remove(it, webSocket) }
        }
    }
}
