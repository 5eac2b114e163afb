/*
 * Stand-in for the desktop companion server: what the desktop stores. Uploads are kept as files
 * under <root>/media/<device>/<folder>/<stored name> (device and folder URL-encoded), and their
 * records (ids, sha256, received_at, …) with favorites, folder display names, memory folders, face
 * names, manual face merges and dropped devices in <root>/state.json, rewritten on every change.
 * "default" is the phone's Camera Roll; every other folder is one of the desktop's albums.
 */
package stubs.desktop

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest

/** One stored upload as the desktop records it; [receivedAt] is in unix seconds. */
data class StoredItem(
    val id: Long,
    val device: String,
    val folder: String,
    val filename: String,
    val originalName: String,
    val mediaId: Long,
    val originalDateAdded: Long,
    val durationMs: Long,
    val sha256: String,
    val receivedAt: Long,
    val sizeBytes: Long,
) {
    val isVideo: Boolean
        get() = durationMs > 0 || filename.substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS
}

data class StoredFavorite(val folder: String, val filename: String, val addedAt: Long)

data class StoredMemoryFolder(
    val id: String,
    val title: String,
    val parentId: String?,
    val createdBy: String,
    val sortOrder: Int,
    val updatedAt: Long,
)

data class StoredMemoryAlbum(val folderId: String, val albumName: String, val addedAt: Long)

/** A manual merge of global person [b] into [a]; times in unix seconds. */
data class StoredMerge(val id: Long, val a: Long, val b: Long, val createdAt: Long, val updatedAt: Long)

/** A failed request: the HTTP status and the reason sent back. */
internal class HttpError(val code: Int, message: String) : Exception(message)

internal val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "3gp", "mkv", "webm", "avi")

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

internal fun nowSeconds(): Long = System.currentTimeMillis() / 1000

internal class DesktopStore(val root: File) {
    val mediaDir = File(root, "media")
    private val stateFile = File(root, "state.json")

    val items = mutableListOf<StoredItem>()
    val favorites = mutableListOf<StoredFavorite>()
    val displayNames = LinkedHashMap<String, String>()
    val memoryFolders = mutableListOf<StoredMemoryFolder>()
    val memoryAlbums = mutableListOf<StoredMemoryAlbum>()
    val faceNames = LinkedHashMap<Long, String>()
    val merges = mutableListOf<StoredMerge>()
    val dropped = LinkedHashSet<String>()
    private var nextId = 1L
    private var nextMergeId = 1L

    init {
        mediaDir.mkdirs()
        if (stateFile.isFile) load()
    }

    fun dirOf(device: String, folder: String) = File(mediaDir, "${enc(device)}/${enc(folder)}")

    fun fileOf(item: StoredItem) = File(dirOf(item.device, item.folder), item.filename)

    /** Items of one device, or of every device when [device] is null or blank. */
    fun scoped(device: String?): List<StoredItem> =
        if (device.isNullOrBlank()) items.toList() else items.filter { it.device == device }

    fun find(device: String, folder: String, filename: String): StoredItem? =
        items.firstOrNull { it.device == device && it.folder == folder && it.filename == filename }

    /** The item a face entry or favorite names: this device's first, else any device's. */
    fun findAnyDevice(device: String?, folder: String, filename: String): StoredItem? =
        items.firstOrNull { it.device == device && it.folder == folder && it.filename == filename }
            ?: items.firstOrNull { it.folder == folder && it.filename == filename }

    /**
     * Writes [bytes] into the folder and records them. With [replace] the item keeps its id and
     * stored name and its file is overwritten; [exactName] stores under that name as it is;
     * otherwise a name already used in the folder gets a numbered one.
     */
    fun store(
        device: String,
        folder: String,
        originalName: String,
        bytes: ByteArray,
        mediaId: Long,
        originalDateAdded: Long,
        durationMs: Long,
        replace: StoredItem? = null,
        exactName: String? = null,
    ): StoredItem {
        val name = replace?.filename ?: exactName?.let(::safeName) ?: uniqueName(device, folder, safeName(originalName))
        val item = StoredItem(
            id = replace?.id ?: nextId++,
            device = device,
            folder = folder,
            filename = name,
            originalName = originalName,
            mediaId = mediaId,
            originalDateAdded = originalDateAdded,
            durationMs = durationMs,
            sha256 = sha256Hex(bytes),
            receivedAt = nowSeconds(),
            sizeBytes = bytes.size.toLong(),
        )
        val file = fileOf(item)
        file.parentFile.mkdirs()
        file.writeBytes(bytes)
        if (replace != null) items[items.indexOf(replace)] = item else items += item
        save()
        return item
    }

    fun delete(item: StoredItem) {
        fileOf(item).delete()
        items.remove(item)
        favorites.removeAll { it.folder == item.folder && it.filename == item.filename }
        save()
    }

    private fun uniqueName(device: String, folder: String, name: String): String {
        val taken = { n: String -> find(device, folder, n) != null || File(dirOf(device, folder), n).exists() }
        if (!taken(name)) return name
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.', "").let { if (it.isEmpty() || base == name) "" else ".$it" }
        var n = 1
        while (taken("${base}_$n$ext")) n++
        return "${base}_$n$ext"
    }

    /** Folder names on the desktop for a device: "default" first, then the albums in name order. */
    fun folderNames(device: String?): List<String> =
        listOf("default") + scoped(device).map { it.folder }.filter { it != "default" }.distinct().sorted()

    fun newMemoryFolderId(): String {
        var n = memoryFolders.size + 1
        while (memoryFolders.any { it.id == "mf-$n" }) n++
        return "mf-$n"
    }

    fun newMerge(a: Long, b: Long): StoredMerge =
        StoredMerge(nextMergeId++, a, b, nowSeconds(), nowSeconds()).also { merges += it }

    fun save() {
        root.mkdirs()
        val state = linkedMapOf(
            "nextId" to nextId,
            "nextMergeId" to nextMergeId,
            "items" to items.map {
                linkedMapOf(
                    "id" to it.id, "device" to it.device, "folder" to it.folder, "filename" to it.filename,
                    "original_name" to it.originalName, "media_id" to it.mediaId,
                    "original_date_added" to it.originalDateAdded, "duration_ms" to it.durationMs,
                    "sha256" to it.sha256, "received_at" to it.receivedAt, "size" to it.sizeBytes,
                )
            },
            "favorites" to favorites.map { mapOf("folder" to it.folder, "filename" to it.filename, "addedAt" to it.addedAt) },
            "displayNames" to displayNames,
            "memoryFolders" to memoryFolders.map {
                mapOf(
                    "id" to it.id, "title" to it.title, "parentId" to it.parentId, "createdBy" to it.createdBy,
                    "sortOrder" to it.sortOrder, "updatedAt" to it.updatedAt,
                )
            },
            "memoryAlbums" to memoryAlbums.map {
                mapOf("folderId" to it.folderId, "albumName" to it.albumName, "addedAt" to it.addedAt)
            },
            "faceNames" to faceNames.mapKeys { it.key.toString() },
            "merges" to merges.map {
                mapOf("id" to it.id, "a" to it.a, "b" to it.b, "createdAt" to it.createdAt, "updatedAt" to it.updatedAt)
            },
            "dropped" to dropped.toList(),
        )
        val tmp = File(root, "state.json.tmp")
        tmp.writeText(Json.write(state))
        if (!tmp.renameTo(stateFile)) {
            stateFile.delete()
            tmp.renameTo(stateFile)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun load() {
        val s = Json.readObject(stateFile.readText())
        fun objs(key: String) = s.list(key).map { it as Map<String, Any?> }
        nextId = s.long("nextId") ?: 1L
        nextMergeId = s.long("nextMergeId") ?: 1L
        objs("items").forEach {
            items += StoredItem(
                id = it.long("id")!!, device = it.str("device")!!, folder = it.str("folder")!!,
                filename = it.str("filename")!!, originalName = it.str("original_name").orEmpty(),
                mediaId = it.long("media_id") ?: 0, originalDateAdded = it.long("original_date_added") ?: 0,
                durationMs = it.long("duration_ms") ?: 0, sha256 = it.str("sha256").orEmpty(),
                receivedAt = it.long("received_at") ?: 0, sizeBytes = it.long("size") ?: 0,
            )
        }
        objs("favorites").forEach { favorites += StoredFavorite(it.str("folder")!!, it.str("filename")!!, it.long("addedAt") ?: 0) }
        s.obj("displayNames").forEach { (k, v) -> displayNames[k] = v.toString() }
        objs("memoryFolders").forEach {
            memoryFolders += StoredMemoryFolder(
                it.str("id")!!, it.str("title").orEmpty(), it.str("parentId"), it.str("createdBy") ?: "desktop",
                (it.long("sortOrder") ?: 0).toInt(), it.long("updatedAt") ?: 0,
            )
        }
        objs("memoryAlbums").forEach { memoryAlbums += StoredMemoryAlbum(it.str("folderId")!!, it.str("albumName")!!, it.long("addedAt") ?: 0) }
        s.obj("faceNames").forEach { (k, v) -> faceNames[k.toLong()] = v.toString() }
        objs("merges").forEach {
            merges += StoredMerge(it.long("id")!!, it.long("a")!!, it.long("b")!!, it.long("createdAt") ?: 0, it.long("updatedAt") ?: 0)
        }
        s.list("dropped").forEach { dropped += it.toString() }
    }

    companion object {
        /** A file-system-safe directory name for a device id or folder name. */
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace(".", "%2E").replace("*", "%2A")

        fun safeName(name: String): String =
            name.map { if (it == '/' || it == '\\' || it < ' ' || it == ':') '_' else it }.joinToString("")
                .trim().takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "upload"
    }
}
