/*
 * Stand-in for the desktop companion server: a small working replacement of the desktop's HTTP
 * contract (../shared/DESKTOP-API.md), served in-process by the JDK's com.sun.net.httpserver on
 * 127.0.0.1:8765 by default (the port a manual IP always means; 0 picks a free one). It keeps the
 * uploads and its state under [root] (see DesktopStore), answers from what it was sent and what it
 * stores, accepts any Host header (the app sends `backy.lan:<port>`) and never compresses replies.
 */
package stubs.desktop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

class DesktopStandIn(val root: File, private val requestedPort: Int = DEFAULT_PORT, private val host: String = "127.0.0.1") {

    companion object {
        const val DEFAULT_PORT = 8765
        private val MEDIA_PREFIXES = setOf("thumbnail", "file", "videoproxy", "videotinyproxy")
    }

    private val store = DesktopStore(root)
    private val faces = Faces(store)
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** `/health`'s `signalingDeviceId`, and the `X-Backy-Desktop-Id` of a 410 unless overridden. */
    @Volatile var signalingDeviceId: String = "backy-desktop-pc"

    /** `/health`'s `backyDev`, and the `X-Backy-Dev` of a 410 unless overridden. */
    @Volatile var backyDev: Boolean = false

    /** When false, /search answers 503 ("search unavailable"). */
    @Volatile var searchAvailable: Boolean = true

    /** Overrides the 410's `X-Backy-Desktop-Id` / `X-Backy-Dev` values, e.g. to make an untrusted 410. */
    @Volatile var droppedDesktopIdHeader: String? = null
    @Volatile var droppedDevHeader: String? = null

    @Volatile private var droppedAnswerPermits: Semaphore? = null

    /** From now on a 410 to GET /health is sent only once the returned semaphore gives it a permit: a probe's late 410. */
    fun holdDroppedAnswers() = Semaphore(0).also { droppedAnswerPermits = it }

    /** Bytes sent by /file, /videoproxy and /videotinyproxy, by "<prefix>/<filename>" (what a player or download got). */
    val servedMediaBytes = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** GET /albums_hierarchy calls since the memory folders last changed: a phone's re-reads of them. */
    @Volatile var hierarchyReadsSinceChange = 0
        private set

    /** The faces data file the face endpoints read (see Faces.kt). */
    val facesFile: File get() = File(root, "faces.json")

    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://$host:$port"

    fun start(): DesktopStandIn = apply {
        check(server == null) { "Already started" }
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "desktop-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(host, requestedPort), 0).apply {
            createContext("/") { handle(it) }
            executor = threads
            start()
        }
        pool = threads
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Puts a file into a device's folder as if it had been backed up; returns the stored record. */
    fun putFile(
        device: String,
        folder: String,
        name: String,
        bytes: ByteArray,
        mediaId: Long = 0,
        originalDateAdded: Long = nowSeconds(),
        durationMs: Long = 0,
    ): StoredItem = synchronized(store) { store.store(device, folder, name, bytes, mediaId, originalDateAdded, durationMs) }

    fun items(device: String? = null, folder: String? = null): List<StoredItem> =
        synchronized(store) { store.scoped(device).filter { folder == null || it.folder == folder } }

    fun fileOf(item: StoredItem): File = store.fileOf(item)
    fun favorites(): List<StoredFavorite> = synchronized(store) { store.favorites.toList() }
    fun folderDisplayNames(): Map<String, String> = synchronized(store) { store.displayNames.toMap() }
    fun memoryFolders(): List<StoredMemoryFolder> = synchronized(store) { store.memoryFolders.toList() }
    fun memoryAlbums(): List<StoredMemoryAlbum> = synchronized(store) { store.memoryAlbums.toList() }
    fun dropDevice(deviceId: String) = synchronized(store) { store.dropped += deviceId; store.save() }
    fun isDropped(deviceId: String): Boolean = synchronized(store) { deviceId in store.dropped }

    // ---------------------------------------------------------------------------------------

    private class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase()
        val seg: List<String> = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
        val body: ByteArray = ex.requestBody.readBytes()
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)?.trim()?.takeIf { it.isNotEmpty() }
        fun q(name: String): String? = query[name]?.trim()?.takeIf { it.isNotEmpty() }
        fun int(name: String): Int? = q(name)?.toIntOrNull()
        fun json(): Map<String, Any?> = Json.readObject(String(body, Charsets.UTF_8))
        val device: String? get() = header("X-Backy-Device-Id")
        val folder: String get() = q("folder") ?: "default"
    }

    private fun handle(ex: HttpExchange) {
        try {
            val call = Call(ex)
            route(call)
        } catch (e: HttpError) {
            runCatching { sendJson(ex, e.code, mapOf("ok" to false, "error" to e.message)) }
        } catch (e: IllegalArgumentException) {
            runCatching { sendJson(ex, 400, mapOf("ok" to false, "error" to (e.message ?: "Bad request"))) }
        } catch (e: IOException) {
            // The client went away while the reply streamed.
        } catch (e: Exception) {
            runCatching { sendJson(ex, 500, mapOf("ok" to false, "error" to e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun route(c: Call) {
        val s = c.seg
        val first = s.firstOrNull() ?: throw HttpError(404, "Not found")
        val ids = listOfNotNull(c.device, c.q("device"), if (first in MEDIA_PREFIXES) s.getOrNull(1) else null)
        if (first != "devices" && synchronized(store) { ids.any { it in store.dropped } }) {
            c.ex.responseHeaders.add("X-Backy-Desktop-Id", droppedDesktopIdHeader ?: signalingDeviceId)
            c.ex.responseHeaders.add("X-Backy-Dev", droppedDevHeader ?: backyDev.toString())
            if (first == "health") droppedAnswerPermits?.acquire()
            return sendJson(c.ex, 410, mapOf("ok" to false, "error" to "Device was dropped"))
        }
        val path = s.joinToString("/")
        val reply: Map<String, Any?> = when {
            c.method == "GET" && path == "health" ->
                mapOf("ok" to true, "signalingDeviceId" to signalingDeviceId, "backyDev" to backyDev)
            c.method == "POST" && path == "devices/repair" -> {
                val device = c.q("device") ?: throw HttpError(400, "device is required")
                val wasDropped = synchronized(store) { store.dropped.remove(device).also { store.save() } }
                mapOf("ok" to true, "device" to device, "undropped" to wasDropped)
            }
            c.method == "POST" && path == "upload" -> upload(c)
            c.method == "GET" && path == "backed_up" -> locked {
                // The phone pages this list against its own caches: the camera backup ("default") by
                // time received, an album by its items' dates (the original date, else the time received).
                val list = store.scoped(c.device).filter { it.folder == c.folder }.sortedWith(
                    if (c.folder == "default") compareByDescending { it.id }
                    else compareByDescending<StoredItem> { if (it.originalDateAdded != 0L) it.originalDateAdded else it.receivedAt }.thenByDescending { it.id }
                )
                mapOf("items" to list.drop(c.int("offset") ?: 0).take(c.int("limit") ?: 1000).map(::itemJson))
            }
            c.method == "GET" && path == "sync" -> locked {
                val mediaId = c.q("media_id")?.toLongOrNull()
                val list = store.scoped(c.device).filter { it.folder == "default" && (mediaId == null || it.mediaId == mediaId) }
                mapOf("items" to list.sortedByDescending { it.id }.take(c.int("limit") ?: 1000).map(::itemJson))
            }
            c.method == "GET" && path == "search" -> search(c)
            c.method == "GET" && path == "folders" -> locked { mapOf("folders" to store.folderNames(c.device).map { folderJson(c.device, it) }) }
            c.method == "GET" && path == "status" -> status(c)
            c.method == "GET" && first in MEDIA_PREFIXES -> return media(c)
            c.method == "GET" && (first == "face" || first == "global-face") -> return face(c)
            path == "favorites" -> locked {
                when (c.method) {
                    "GET" -> store.favoritesPage(c.int("offset") ?: 0, c.int("limit")?.takeIf { it > 0 })
                    "POST" -> c.json().let { b ->
                        store.changeFavorite(true, b.str("folder")?.trim()?.takeIf { it.isNotEmpty() } ?: "default", b.str("filename")?.trim().orEmpty())
                    }
                    "DELETE" -> store.changeFavorite(false, c.folder, c.q("filename").orEmpty())
                    else -> throw HttpError(405, "Method not allowed")
                }
            }
            c.method == "POST" && path == "folder_display_name" -> locked {
                val b = c.json()
                store.setDisplayName(b.str("folder")?.trim().orEmpty(), b.str("displayName")?.trim().orEmpty())
            }
            c.method == "GET" && path == "albums_hierarchy" -> locked { hierarchyReadsSinceChange++; store.albumsHierarchy(c.device) }
            path == "memory_folders" -> locked {
                if (c.method != "GET") hierarchyReadsSinceChange = 0
                when (c.method) {
                    "GET" -> store.memorySnapshot()
                    "POST" -> store.memoryAction(c.json())
                    "DELETE" -> store.memoryDelete(c.q("folderId"), c.q("albumName"))
                    else -> throw HttpError(405, "Method not allowed")
                }
            }
            first == "api" -> locked { faceApi(c, path.removePrefix("api/")) }
            c.method == "DELETE" && path == "delete_orphan" -> locked {
                val device = c.q("device") ?: c.device ?: throw HttpError(400, "device is required")
                val name = c.q("filename") ?: throw HttpError(400, "filename is required")
                store.delete(store.find(device, "default", name) ?: throw HttpError(404, "No '$name' for $device"))
                mapOf("ok" to true, "filename" to name)
            }
            c.method == "POST" && path == "__backy_dev__/echo-bytes" ->
                return send(c.ex, 200, c.body, "application/octet-stream")
            else -> throw HttpError(404, "Not found: ${c.method} /$path")
        }
        sendJson(c.ex, 200, reply)
    }

    private fun <T> locked(block: () -> T): T = synchronized(store) { block() }

    private fun itemJson(it: StoredItem): Map<String, Any?> = linkedMapOf(
        "id" to it.id, "media_id" to it.mediaId, "filename" to it.filename, "original_name" to it.originalName,
        "received_at" to it.receivedAt, "original_date_added" to it.originalDateAdded, "duration_ms" to it.durationMs,
        "folder" to it.folder,
    )

    private fun upload(c: Call): Map<String, Any?> {
        val device = c.q("device") ?: c.device ?: throw HttpError(400, "device is required")
        val parts = Media.multipart(c.ex.requestHeaders.getFirst("Content-Type"), c.body)
        fun field(name: String) = parts.firstOrNull { it.name == name }?.text?.trim()?.takeIf { it.isNotEmpty() }
        val file = parts.firstOrNull { it.name == "file" } ?: throw HttpError(400, "file part is required")
        val sent = field("sha256") ?: throw HttpError(400, "sha256 is required")
        val actual = sha256Hex(file.bytes)
        if (!sent.equals(actual, ignoreCase = true)) throw HttpError(400, "sha256 mismatch: sent $sent, received $actual")
        val mediaId = field("media_id")?.toLongOrNull() ?: 0
        val repairName = field("repair_filename")
        val repair = field("repair") == "true" || repairName != null
        val (item, replaced) = locked {
            val old = when {
                repairName != null -> store.find(device, "default", repairName)
                repair -> store.scoped(device).firstOrNull { it.folder == "default" && it.mediaId == mediaId && mediaId > 0 }
                else -> null
            }
            // A repair replaces the copy it names; with none to replace there is nothing to repair.
            if (repair && old == null) throw HttpError(404, "Nothing to repair: no '${repairName ?: mediaId}' for $device")
            // The same item sent again (its answer lost on the way, say) is the copy already kept.
            val kept = if (repair || mediaId <= 0) null else store.scoped(device)
                .firstOrNull { it.folder == "default" && it.mediaId == mediaId && it.sha256.equals(actual, ignoreCase = true) }
            (kept ?: store.store(
                device, "default", file.filename ?: old?.originalName ?: "upload", file.bytes, mediaId,
                field("original_date_added")?.toLongOrNull() ?: 0, field("duration_ms")?.toLongOrNull() ?: 0,
                replace = old, exactName = repairName,
            )) to (old != null)
        }
        return mapOf(
            "ok" to true, "sha256" to item.sha256, "filename" to item.filename, "id" to item.id,
            "repaired" to replaced, "folder" to item.folder, "received_at" to item.receivedAt,
        )
    }

    private fun search(c: Call): Map<String, Any?> {
        if (!searchAvailable) throw HttpError(503, "Search unavailable")
        val terms = c.q("q").orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val global = c.q("scope") == "global"
        return locked {
            val hits = if (terms.isEmpty()) emptyList() else store.scoped(c.device).filter { item ->
                (global || item.folder == c.folder) &&
                    "${item.filename} ${item.originalName}".lowercase().let { text -> terms.all { it in text } }
            }
            mapOf("items" to hits.sortedByDescending { it.id }.take(c.int("limit") ?: 200).map(::itemJson))
        }
    }

    private fun folderJson(device: String?, name: String): Map<String, Any?> {
        val list = store.scoped(device).filter { it.folder == name }
        val dir = store.dirOf(device ?: list.firstOrNull()?.device ?: "", name)
        return linkedMapOf(
            "name" to name, "displayName" to (store.displayNames[name] ?: ""), "path" to dir.absolutePath,
            "count" to list.size, "photoCount" to list.count { !it.isVideo }, "videoCount" to list.count { it.isVideo },
            "sizeBytes" to list.sumOf { it.sizeBytes },
        )
    }

    private fun status(c: Call): Map<String, Any?> {
        val fs = Files.getFileStore(root.toPath())
        return locked {
            val mine = store.scoped(c.device)
            linkedMapOf(
                "diskTotal" to fs.totalSpace, "diskUsed" to fs.totalSpace - fs.unallocatedSpace, "diskFree" to fs.usableSpace,
                "backyFolderSize" to store.items.sumOf { it.sizeBytes },
                "photoCount" to mine.count { !it.isVideo }, "videoCount" to mine.count { it.isVideo },
            )
        }
    }

    /** /thumbnail, /file, /videoproxy and /videotinyproxy: `<prefix>/<dev>[/<folder>]/<file>`. */
    private fun media(c: Call) {
        val rest = c.seg.drop(1)
        if (rest.size < 2) throw HttpError(404, "Not found")
        val folder = if (rest.size == 2) "default" else rest.subList(1, rest.size - 1).joinToString("/")
        val item = locked { store.find(rest[0], folder, rest.last()) } ?: throw HttpError(404, "No such file")
        val file = store.fileOf(item)
        if (c.seg[0] == "thumbnail") {
            val side = if (c.q("micro") == "1") Media.MICRO_SIDE else Media.THUMB_SIDE
            return send(c.ex, 200, Media.thumbnailJpeg(file, item.isVideo, side), "image/jpeg")
        }
        serveFile(c, file, Media.contentType(item.filename), "${c.seg[0]}/${item.filename}")
    }

    /** /face/<dev>/<folder>/<thumbPath…> and /global-face/<dev>/<thumbPath…>. */
    private fun face(c: Call) {
        val global = c.seg[0] == "global-face"
        val thumb = c.seg.drop(if (global) 2 else 3).joinToString("/")
        if (thumb.isEmpty()) throw HttpError(404, "Not found")
        val (file, item) = locked { faces.crop(c.seg[1], if (global) null else c.seg[2], thumb) } ?: throw HttpError(404, "No such face")
        if (item == null) send(c.ex, 200, file.readBytes(), Media.contentType(file.name))
        else send(c.ex, 200, Media.thumbnailJpeg(file, item.isVideo, 256), "image/jpeg")
    }

    private fun serveFile(c: Call, file: File, type: String, key: String) {
        val size = file.length()
        val h = c.ex.responseHeaders
        h.add("Accept-Ranges", "bytes")
        val range = try {
            Media.range(c.header("Range"), size)
        } catch (e: HttpError) {
            h.add("Content-Range", "bytes */$size")
            throw e
        }
        h.add("Content-Type", type)
        val first = range?.first ?: 0L
        val length = range?.let { it.last - it.first + 1 } ?: size
        if (range != null) h.add("Content-Range", "bytes ${range.first}-${range.last}/$size")
        c.ex.sendResponseHeaders(if (range != null) 206 else 200, if (length == 0L) -1 else length)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(first)
            val buf = ByteArray(64 * 1024)
            var left = length
            val out = c.ex.responseBody
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                out.write(buf, 0, n)
                left -= n
                servedMediaBytes.merge(key, n.toLong(), Long::plus)
            }
        }
    }

    // ---- faces (DESKTOP-API §7) -----------------------------------------------------------

    private fun faceApi(c: Call, path: String): Map<String, Any?> {
        val base = c.header("Host")?.let { "http://$it" } ?: baseUrl
        val dev = c.device.orEmpty()
        fun url(vararg parts: String) = base + parts.flatMap { it.split('/') }.filter { it.isNotEmpty() }
            .joinToString("") { "/" + URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") }
        fun ref(key: Pair<String, String>): Map<String, Any?>? = store.findAnyDevice(c.device, key.first, key.second)?.let {
            mapOf("albumId" to key.first) + itemJson(it)
        }
        val body = if (c.method == "POST" || c.method == "DELETE") c.json() else emptyMap()
        fun id(key: String) = body.long(key) ?: c.q(key)?.toLongOrNull() ?: throw HttpError(400, "$key is required")
        val clusterMedia = Regex("faces/cluster/(-?\\d+)/media").matchEntire(path)?.groupValues?.get(1)?.toLong()
        val personMedia = Regex("faces/global/person/(-?\\d+)/media").matchEntire(path)?.groupValues?.get(1)?.toLong()
        return when {
            c.method == "GET" && path == "faces/clusters" -> mapOf("clusters" to faces.clusters(c.folder).map { cl ->
                val first = cl.files.firstNotNullOfOrNull { store.findAnyDevice(c.device, c.folder, it) }
                val thumbUrl = if (cl.thumbPath.isEmpty()) "" else url("face", dev, c.folder, cl.thumbPath)
                linkedMapOf(
                    "clusterId" to cl.id, "bestFaceThumbPath" to cl.thumbPath, "bestFaceThumbnailUrl" to thumbUrl,
                    "sourceFilenames" to cl.files, "originalMediaId" to (first?.mediaId?.toString() ?: ""),
                    "count" to cl.files.size, "displayName" to cl.displayName,
                )
            })
            c.method == "GET" && clusterMedia != null -> {
                val cl = faces.clusters(c.folder).firstOrNull { it.id == clusterMedia } ?: throw HttpError(404, "Unknown cluster")
                mapOf("items" to cl.files.mapNotNull { store.findAnyDevice(c.device, c.folder, it) }.map(::itemJson))
            }
            c.method == "GET" && path == "faces/global/clusters" -> {
                val all = faces.persons()
                val offset = (c.int("offset") ?: 0).coerceAtLeast(0)
                val limit = c.int("limit")?.takeIf { it > 0 } ?: all.size.coerceAtLeast(1)
                val page = all.drop(offset).take(limit)
                mapOf(
                    "clusters" to page.map { p ->
                        val thumb = p.thumbs.firstOrNull().orEmpty()
                        linkedMapOf(
                            "globalPersonId" to p.id, "clusterId" to p.id, "bestFaceThumbPath" to thumb,
                            "bestFaceThumbnailUrl" to if (thumb.isEmpty()) "" else url("global-face", dev, thumb),
                            "sourceFilenames" to p.files.map { it.second }.distinct(),
                            "representatives" to p.thumbs.map { mapOf("thumbPath" to it) },
                            "originalMediaId" to (p.files.firstNotNullOfOrNull { ref(it) }?.get("media_id")?.toString() ?: ""),
                            "count" to p.files.size, "displayName" to p.displayName,
                        )
                    },
                    "offset" to offset, "limit" to limit, "total" to all.size, "hasMore" to (offset + page.size < all.size),
                )
            }
            c.method == "POST" && path == "faces/global/name" -> {
                faces.setName(id("globalPersonId"), body.str("displayName").orEmpty())
                mapOf("ok" to true)
            }
            c.method == "GET" && personMedia != null ->
                mapOf("items" to (faces.person(personMedia) ?: throw HttpError(404, "Unknown person")).files.mapNotNull(::ref))
            c.method == "GET" && path == "faces/global/filter" -> {
                val ids = c.q("ids").orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }.filter { it > 0 }.toSet()
                if (ids.isEmpty()) throw HttpError(400, "ids is required")
                val onlyThem = c.q("onlyThem") == "1" || c.q("onlyThem") == "true"
                mapOf("items" to faces.filter(ids, onlyThem).mapNotNull(::ref))
            }
            c.method == "POST" && path == "faces/global/merge" ->
                mapOf("ok" to true, "id" to faces.merge(id("globalPersonIdA"), id("globalPersonIdB")).id)
            c.method == "GET" && path == "faces/global/similarity" -> {
                val score = faces.similarity(id("globalPersonIdA"), id("globalPersonIdB"))
                mapOf("ok" to (score != null), "score" to (score ?: 0.0))
            }
            c.method == "GET" && path == "faces/global/merges" -> mapOf("merges" to store.merges.map { m ->
                fun thumbUrl(p: Long) = faces.thumbOf(p).let { if (it.isEmpty()) "" else url("global-face", dev, it) }
                linkedMapOf(
                    "id" to m.id, "globalPersonIdA" to m.a, "globalPersonIdB" to m.b,
                    "thumbnailUrlA" to thumbUrl(m.a), "thumbnailUrlB" to thumbUrl(m.b),
                    "createdAt" to Instant.ofEpochSecond(m.createdAt).toString(), "updatedAt" to Instant.ofEpochSecond(m.updatedAt).toString(),
                )
            })
            c.method == "DELETE" && path == "faces/global/merges" -> {
                faces.unmerge(id("globalPersonIdA"), id("globalPersonIdB"))
                mapOf("ok" to true)
            }
            else -> throw HttpError(404, "Not found: ${c.method} /$path")
        }
    }

    // ---- replies ----------------------------------------------------------------------------

    private fun sendJson(ex: HttpExchange, code: Int, body: Map<String, Any?>) =
        send(ex, code, Json.write(body).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
