/*
 * Stand-in for Google Drive: a small working replacement of the Drive v3 REST calls the app makes
 * through google-api-services-drive, served in-process by the JDK's com.sun.net.httpserver on
 * 127.0.0.1 (a free port by default). The app's client reaches it through
 * Drive.Builder.setRootUrl([DriveStandIn.rootUrl]). It keeps files in memory with generated ids and
 * answers files.list (q, pageSize, pageToken, fields), files.get (metadata, or the content with
 * alt=media, which the client asks at download/drive/v3/files/<id>), and files.create with
 * metadata only (folders) or with content (resumable uploads, which the client uses by default).
 * Requests without a Bearer token get 401. A run writes and reads files directly
 * through the Kotlin API below; DesktopDriveAgent plays the desktop's part.
 */
package stubs.drive

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import stubs.desktop.HttpError
import stubs.desktop.Json
import stubs.desktop.str

/** One file or folder in the stand-in's Drive; [parents] holds [DriveStandIn.ROOT_ID] for My Drive. */
class DriveFile(val id: String, val name: String, val mimeType: String, val parents: List<String>, bytes: ByteArray) {
    val createdTime: Instant = Instant.now()
    @Volatile var modifiedTime: Instant = createdTime
        private set
    @Volatile var bytes: ByteArray = bytes
        internal set(value) { field = value; modifiedTime = Instant.now() }
    val isFolder: Boolean get() = mimeType == DriveStandIn.FOLDER_MIME
}

class DriveStandIn(private val requestedPort: Int = 0, private val host: String = "127.0.0.1") {

    companion object {
        const val FOLDER_MIME = "application/vnd.google-apps.folder"
        /** The id (and alias) of My Drive, the parent of files created without parents. */
        const val ROOT_ID = "root"
        private val DEFAULT_FILE_FIELDS = listOf("kind", "id", "name", "mimeType")
    }

    private class Upload(val meta: Map<String, Any?>, val fields: String?, val type: String?, val total: Long?) {
        val data = ByteArrayOutputStream()
    }

    private val files = LinkedHashMap<String, DriveFile>()
    private val uploads = HashMap<String, Upload>()
    private val listeners = CopyOnWriteArrayList<(DriveFile) -> Unit>()
    private var nextId = 1
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: requestedPort

    /** The value for Drive.Builder.setRootUrl; the client adds "drive/v3/", "upload/…" and "download/…". */
    val rootUrl: String get() = "http://$host:$port/"

    fun start(): DriveStandIn = apply {
        check(server == null) { "Already started" }
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "drive-stand-in").apply { isDaemon = true } }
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

    // ---- Kotlin API ------------------------------------------------------------------------

    /** Creates a file (or a folder, by [mimeType]) under [parentId] and tells the listeners. */
    fun create(name: String, parentId: String? = null, bytes: ByteArray = ByteArray(0), mimeType: String = "application/octet-stream"): DriveFile {
        val file = synchronized(this) {
            val parents = listOf(parentId ?: ROOT_ID)
            if (parents.any { it != ROOT_ID && files[it]?.isFolder != true }) throw HttpError(404, "File not found: ${parents[0]}.")
            DriveFile("drive-file-${nextId++}", name, mimeType, parents, bytes).also { files[it.id] = it }
        }
        listeners.forEach { it(file) }
        return file
    }

    /** The id of the folder [name] under [parentId], created when missing. */
    fun folder(name: String, parentId: String? = null): String =
        synchronized(this) { find(name, parentId)?.takeIf { it.isFolder } ?: create(name, parentId, mimeType = FOLDER_MIME) }.id

    /** Writes [bytes] into the file [name] under [parentId], creating it when missing. */
    fun put(name: String, parentId: String?, bytes: ByteArray, mimeType: String = "application/octet-stream"): DriveFile =
        synchronized(this) { find(name, parentId)?.takeIf { !it.isFolder }?.also { it.bytes = bytes } }
            ?: create(name, parentId, bytes, mimeType)

    fun find(name: String, parentId: String? = null): DriveFile? = children(parentId).firstOrNull { it.name == name }

    fun children(parentId: String? = null): List<DriveFile> = synchronized(this) { files.values.filter { (parentId ?: ROOT_ID) in it.parents } }

    fun file(id: String): DriveFile? = synchronized(this) { files[id] }

    /** Replaces a file's content, as an update by its owner would. */
    fun update(id: String, bytes: ByteArray) {
        (file(id) ?: throw HttpError(404, "File not found: $id.")).bytes = bytes
    }

    /** Calls [listener] with every file or folder created from now on (by the app or the API). */
    fun onCreate(listener: (DriveFile) -> Unit) = listeners.add(listener)

    fun removeListener(listener: (DriveFile) -> Unit) = listeners.remove(listener)

    // ---- HTTP ------------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        try {
            // Any header that starts with "Bearer " is let through, whatever the token. Real Drive
            // checks the token and rejects a bad or expired one with 401.
            if (ex.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
                throw HttpError(401, "Request is missing required authentication credential.")
            }
            route(ex)
        } catch (e: HttpError) {
            runCatching { sendError(ex, e.code, e.message.orEmpty()) }
        } catch (e: IllegalArgumentException) {
            runCatching { sendError(ex, 400, e.message ?: "Invalid Value") }
        } catch (e: Exception) {
            runCatching { sendError(ex, 500, e.toString()) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.rawPath.trim('/')
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val body = ex.requestBody.use { if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it).readBytes() else it.readBytes() }
        val fields = query["fields"]
        // Only list, create, get and upload are routed. Drive's files.update (PATCH), files.delete
        // and copy calls fall to the 404 branch here, while real Drive serves them.
        when {
            method == "GET" && path == "drive/v3/files" -> sendJson(ex, 200, list(query))
            method == "POST" && path == "drive/v3/files" ->
                sendJson(ex, 200, record(createFrom(Json.readObject(body.text()), null, null), fields))
            method == "GET" && (path.startsWith("drive/v3/files/") || path.startsWith("download/drive/v3/files/")) -> {
                val id = URLDecoder.decode(path.substringAfter("drive/v3/files/"), Charsets.UTF_8)
                val file = file(id) ?: throw HttpError(404, "File not found: $id.")
                if (query["alt"] != "media") return sendJson(ex, 200, record(file, fields))
                if (file.isFolder) throw HttpError(403, "Only files with binary content can be downloaded.")
                send(ex, 200, file.bytes, file.mimeType)
            }
            path == "upload/drive/v3/files" -> upload(ex, method, query, body)
            else -> throw HttpError(404, "Not Found")
        }
    }

    /**
     * Only resumable uploads are taken. Drive also accepts uploadType=media and
     * uploadType=multipart, which get 400 "Unsupported upload" in this stub.
     */
    private fun upload(ex: HttpExchange, method: String, query: Map<String, String>, body: ByteArray) {
        when {
            method == "POST" && query["uploadType"] == "resumable" -> {
                val meta = if (body.isEmpty()) emptyMap() else Json.readObject(body.text())
                val total = ex.requestHeaders.getFirst("X-Upload-Content-Length")?.toLongOrNull()
                val session = UUID.randomUUID().toString()
                synchronized(this) { uploads[session] = Upload(meta, query["fields"], ex.requestHeaders.getFirst("X-Upload-Content-Type"), total) }
                val base = ex.requestHeaders.getFirst("Host")?.let { "http://$it/" } ?: rootUrl
                ex.responseHeaders.set("Location", "${base}upload/drive/v3/files?uploadType=resumable&upload_id=$session")
                send(ex, 200, ByteArray(0), "text/plain")
            }
            method == "PUT" && query["uploadType"] == "resumable" -> {
                val up = synchronized(this) { uploads[query["upload_id"]] } ?: throw HttpError(404, "No such upload session")
                // Content-Range: "bytes <first>-<last>/<total|*>" for a chunk, "bytes */<total>" for none.
                val range = ex.requestHeaders.getFirst("Content-Range")?.removePrefix("bytes ")?.trim()
                val total = range?.substringAfter('/', "*")?.toLongOrNull() ?: up.total ?: if (range == null) body.size.toLong() else null
                val first = range?.substringBefore('/')?.substringBefore('-')?.toLongOrNull()
                if (first != null && first != up.data.size().toLong()) throw HttpError(400, "Chunk starts at $first, have ${up.data.size()}")
                up.data.write(body)
                if (total == null || up.data.size() < total) {
                    if (up.data.size() > 0) ex.responseHeaders.set("Range", "bytes=0-${up.data.size() - 1}")
                    return send(ex, 308, ByteArray(0), "text/plain")
                }
                synchronized(this) { uploads.remove(query["upload_id"]) }
                sendJson(ex, 200, record(createFrom(up.meta, up.data.toByteArray(), up.type), up.fields))
            }
            else -> throw HttpError(400, "Unsupported upload")
        }
    }

    private fun createFrom(meta: Map<String, Any?>, bytes: ByteArray?, type: String?): DriveFile {
        val parents = (meta["parents"] as? List<*>)?.map { it.toString() }.orEmpty()
        if (parents.size > 1) throw HttpError(403, "A file can have only one parent.")
        val mimeType = meta.str("mimeType") ?: type?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() }
            ?: "application/octet-stream"
        if (bytes != null && mimeType == FOLDER_MIME) throw HttpError(400, "A folder cannot have content.")
        return create(meta.str("name") ?: "Untitled", parents.firstOrNull(), bytes ?: ByteArray(0), mimeType)
    }

    /**
     * Only q, pageSize, pageToken and fields are read. Parameters such as orderBy, spaces or
     * corpora are ignored, unlike Drive, which applies them. Hits come back in creation order.
     */
    private fun list(query: Map<String, String>): Map<String, Any?> {
        val filter = DriveQuery(query["q"].orEmpty())
        val size = (query["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 1000)
        // The page token here is a plain numeric offset into the hit list, and anything else gives
        // 400. Drive's tokens are opaque strings that a client cannot build or read.
        val offset = query["pageToken"]?.let { it.toIntOrNull() ?: throw HttpError(400, "Invalid pageToken") } ?: 0
        val hits = synchronized(this) { files.values.filter(filter::matches) }
        val page = hits.drop(offset).take(size)
        val full = linkedMapOf<String, Any?>("kind" to "drive#fileList", "incompleteSearch" to false)
        if (offset + page.size < hits.size) full["nextPageToken"] = (offset + page.size).toString()
        val wanted = query["fields"]?.let(::parseFields)
        val fileFields = when {
            wanted == null -> null
            "*" in wanted -> "*"
            else -> wanted["files"] ?: "*"
        }
        full["files"] = page.map { record(it, fileFields) }
        return if (wanted == null || "*" in wanted) full else full.filterKeys { it in wanted }
    }

    /** The file resource, cut down to [fields] ("*" for all; Drive's default set when null). */
    private fun record(f: DriveFile, fields: String?): Map<String, Any?> {
        // "trashed" is always false because this stub has no trash. Real Drive can trash a file
        // and then reports it as true.
        val all = linkedMapOf<String, Any?>(
            "kind" to "drive#file", "id" to f.id, "name" to f.name, "mimeType" to f.mimeType, "parents" to f.parents,
            "trashed" to false, "createdTime" to f.createdTime.toString(), "modifiedTime" to f.modifiedTime.toString(),
        )
        if (!f.isFolder) all["size"] = f.bytes.size.toString()
        val wanted = fields?.let(::parseFields)?.keys ?: DEFAULT_FILE_FIELDS
        return if ("*" in wanted) all else all.filterKeys { it in wanted }
    }

    /** "nextPageToken, files(id,name)" → {nextPageToken=null, files="id,name"}. */
    private fun parseFields(fields: String): Map<String, String?> {
        val out = LinkedHashMap<String, String?>()
        var depth = 0
        var start = 0
        fun take(end: Int) {
            val item = fields.substring(start, end).trim()
            if (item.isNotEmpty()) out[item.substringBefore('(').trim()] = if ('(' in item) item.substringAfter('(').dropLast(1) else null
            start = end + 1
        }
        fields.forEachIndexed { i, c ->
            when (c) {
                '(' -> depth++
                ')' -> depth--
                ',' -> if (depth == 0) take(i)
            }
        }
        take(fields.length)
        return out
    }

    private fun ByteArray.text() = String(this, Charsets.UTF_8)

    private fun sendError(ex: HttpExchange, code: Int, message: String) = sendJson(
        ex, code,
        mapOf("error" to mapOf("code" to code, "message" to message, "errors" to listOf(mapOf("message" to message, "domain" to "global")))),
    )

    private fun sendJson(ex: HttpExchange, code: Int, body: Map<String, Any?>) =
        send(ex, code, Json.write(body).toByteArray(Charsets.UTF_8), "application/json; charset=UTF-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}

/**
 * A Drive `q` of clauses joined by `and`: `name = '…'`, `mimeType = '…'`, `trashed = true|false`
 * and `'<id>' in parents`; strings take `\'` and `\\` escapes.
 */
internal class DriveQuery(q: String) {
    private val tokens = tokenize(q)
    private var pos = 0
    private val clauses = mutableListOf<(DriveFile) -> Boolean>()

    init {
        if (tokens.isNotEmpty()) {
            clauses += clause()
            while (pos < tokens.size) {
                // Clauses can only be joined by "and". Drive's q also takes "or", "not" and
                // parentheses, which give 400 here.
                if (next() != "and") throw HttpError(400, "Invalid Value: only 'and' joins are supported in q")
                clauses += clause()
            }
        }
    }

    fun matches(f: DriveFile): Boolean = clauses.all { it(f) }

    private fun next(): String = tokens.getOrNull(pos++) ?: throw HttpError(400, "Invalid Value: q ends early")

    private fun clause(): (DriveFile) -> Boolean {
        val first = next()
        if (first.startsWith("'")) {
            if (next() != "in" || next() != "parents") throw HttpError(400, "Invalid Value: expected 'in parents'")
            val id = first.drop(1)
            return { id in it.parents }
        }
        val op = next()
        // Only "=" is accepted as an operator. Drive also supports operators such as "!=",
        // "contains" and "<", and fields such as modifiedTime or fullText, which all give 400 in
        // this stub.
        if (op != "=") throw HttpError(400, "Invalid Value: unsupported operator $op")
        val value = next()
        return when (first) {
            "name" -> str(value).let { v -> { it.name == v } }
            "mimeType" -> str(value).let { v -> { it.mimeType == v } }
            "trashed" -> when (value) {
                "false" -> { _ -> true }
                "true" -> { _ -> false }
                else -> throw HttpError(400, "Invalid Value: trashed takes true or false")
            }
            else -> throw HttpError(400, "Invalid Value: unsupported field $first")
        }
    }

    private fun str(token: String): String =
        if (token.startsWith("'")) token.drop(1) else throw HttpError(400, "Invalid Value: expected a quoted string")

    /** Words and operators as they are; a quoted string as "'" + its unescaped text. */
    private fun tokenize(q: String): List<String> {
        val out = mutableListOf<String>()
        var i = 0
        while (i < q.length) {
            val c = q[i]
            when {
                c.isWhitespace() -> i++
                c == '\'' -> {
                    val sb = StringBuilder("'")
                    i++
                    while (true) {
                        if (i >= q.length) throw HttpError(400, "Invalid Value: unterminated string in q")
                        val d = q[i++]
                        if (d == '\'') break
                        sb.append(if (d == '\\' && i < q.length) q[i++] else d)
                    }
                    out += sb.toString()
                }
                c == '=' -> { out += "="; i++ }
                else -> {
                    val start = i
                    while (i < q.length && !q[i].isWhitespace() && q[i] !in "='") i++
                    if (start == i) throw HttpError(400, "Invalid Value: unexpected '$c' in q")
                    out += q.substring(start, i)
                }
            }
        }
        return out
    }
}
