/*
 * Stand-in for the desktop's side of the signaling server (part of SignalingStandIn): plays the
 * desktop for the frames a phone addresses to its signaling id (DESKTOP-API.md §9.2-9.3).
 * - `relay_h1` start/data/end: the buffered request goes to the DesktopStandIn over real HTTP (same
 *   method, path, query, headers and body); the answer comes back as `relay_h1_res` frames: a head
 *   with status and headers, the body in 48 KiB Base64 `data` chunks, then `end`.
 * - `relay_echo` → `relay_echo_res` {nonce, ok:true}; `file_chunk` frames are taken and left unanswered.
 * - `offer` / `candidate`: WebRTC cannot run here, so they are left unanswered.
 */
package stubs.signaling

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import stubs.desktop.DesktopStandIn
import stubs.desktop.Json
import stubs.desktop.list
import stubs.desktop.obj
import stubs.desktop.str

internal class DesktopAgent(
    private val desktop: DesktopStandIn,
    private val socketOf: (String) -> WebSocket?,
) {
    private companion object {
        const val CHUNK = 48 * 1024
        /** Frames wait while this much is queued on the phone's socket (OkHttp closes it past 16 MiB). */
        const val MAX_QUEUED = 1L shl 20
        val HOP_HEADERS = setOf("host", "content-length", "connection", "transfer-encoding", "keep-alive")
        val BODY_METHODS = setOf("POST", "PUT", "PATCH")
    }

    private class Pending(val method: String, val path: String, val query: String, val headers: List<Pair<String, String>>) {
        val body = ByteArrayOutputStream()
    }

    private val client = OkHttpClient.Builder().followRedirects(false).readTimeout(60, TimeUnit.SECONDS).build()
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "desktop-agent").apply { isDaemon = true } }

    /** Requests being received, by "<phone id> <rid>". */
    private val requests = ConcurrentHashMap<String, Pending>()

    fun stop() {
        pool.shutdownNow()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    fun onFrame(from: String, msg: Map<String, Any?>) {
        when (msg.str("type")) {
            "relay_h1" -> relay(from, msg.obj("payload"))
            "relay_echo" -> send(from, "relay_echo_res", mapOf("nonce" to msg.obj("payload").str("nonce"), "ok" to true))
        }
    }

    private fun relay(from: String, p: Map<String, Any?>) {
        val rid = p.str("rid") ?: return
        val key = "$from $rid"
        when (p.str("phase")) {
            "start" -> requests[key] = Pending(
                p.str("method") ?: "GET",
                p.str("path") ?: "/",
                p.str("query").orEmpty(),
                p.list("headers").mapNotNull { h ->
                    val pair = h as? List<*> ?: return@mapNotNull null
                    (pair.getOrNull(0) as? String ?: return@mapNotNull null) to (pair.getOrNull(1)?.toString() ?: "")
                },
            )
            "data" -> requests[key]?.body?.write(Base64.getMimeDecoder().decode(p.str("chunkB64").orEmpty()))
            "end" -> requests.remove(key)?.let { req -> pool.execute { answer(from, rid, req) } }
        }
    }

    /** Runs [req] against the desktop stand-in and streams the answer back to [to]. */
    private fun answer(to: String, rid: String, req: Pending) {
        var headSent = false
        try {
            val bytes = req.body.toByteArray()
            val request = Request.Builder()
                .url(desktop.baseUrl + req.path + if (req.query.isEmpty()) "" else "?${req.query}")
                .apply { req.headers.filter { it.first.lowercase() !in HOP_HEADERS }.forEach { addHeader(it.first, it.second) } }
                .method(req.method, if (bytes.isEmpty() && req.method !in BODY_METHODS) null else bytes.toRequestBody(null))
                .build()
            client.newCall(request).execute().use { resp ->
                val headers = (0 until resp.headers.size).map { listOf(resp.headers.name(it), resp.headers.value(it)) }
                headSent = true
                if (!sendRes(to, mapOf("rid" to rid, "phase" to "head", "status" to resp.code, "headers" to headers))) return
                val source = resp.body!!.byteStream()
                val buf = ByteArray(CHUNK)
                while (true) {
                    val n = source.readNBytes(buf, 0, CHUNK)
                    if (n <= 0) break
                    val b64 = Base64.getEncoder().encodeToString(buf.copyOf(n))
                    if (!sendRes(to, mapOf("rid" to rid, "phase" to "data", "chunkB64" to b64))) return
                }
            }
        } catch (e: Exception) {
            // The desktop could not be reached: a relay error head, which the phone turns into an IOException.
            if (!headSent) sendRes(to, mapOf("rid" to rid, "phase" to "head", "status" to 502, "headers" to emptyList<Any>(), "message" to "desktop unreachable: $e"))
        }
        sendRes(to, mapOf("rid" to rid, "phase" to "end"))
    }

    private fun sendRes(to: String, payload: Map<String, Any?>): Boolean = send(to, "relay_h1_res", payload)

    private fun send(to: String, type: String, payload: Any?): Boolean {
        val ws = socketOf(to) ?: return false
        // Backpressure: wait for the phone to read, and give up once its socket is gone.
        while (ws.queueSize() > MAX_QUEUED) {
            if (socketOf(to) !== ws) return false
            Thread.sleep(5)
        }
        return ws.send(Json.write(mapOf("type" to type, "deviceId" to desktop.signalingDeviceId, "targetId" to to, "payload" to payload)))
    }
}
