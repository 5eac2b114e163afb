/*
 * Stand-in for the desktop companion server: favorites, folder display names, memory folders and
 * the albums hierarchy, worked out from the stand-in's stored state (DesktopStore). Every function
 * here runs under the server's lock and answers the reply body as a map, or throws HttpError.
 * Times are unix seconds.
 */
package stubs.desktop

internal fun DesktopStore.favoritesPage(offset: Int, limit: Int?): Map<String, Any?> {
    val sorted = favorites.withIndex().sortedWith(compareByDescending<IndexedValue<StoredFavorite>> { it.value.addedAt }.thenByDescending { it.index })
    val page = sorted.drop(offset).let { if (limit != null) it.take(limit) else it }.map { it.value }
    return mapOf(
        "items" to page.map {
            mapOf(
                "folder" to it.folder, "filename" to it.filename, "added_at" to it.addedAt, "addedAt" to it.addedAt,
                "isGif" to it.filename.endsWith(".gif", ignoreCase = true),
            )
        },
        "total" to favorites.size,
    )
}

/** POST /favorites adds ([add]), DELETE /favorites removes. */
internal fun DesktopStore.changeFavorite(add: Boolean, folder: String, filename: String): Map<String, Any?> {
    if (filename.isBlank()) throw HttpError(400, "filename is required")
    val existing = favorites.firstOrNull { it.folder == folder && it.filename == filename }
    if (add && existing == null) favorites += StoredFavorite(folder, filename, nowSeconds())
    if (!add && existing != null) favorites -= existing
    save()
    return mapOf("ok" to true, "folder" to folder, "filename" to filename, "favorite" to add)
}

/** Sets (or, when blank, clears) the display name the desktop shows for a folder. */
internal fun DesktopStore.setDisplayName(folder: String, displayName: String): Map<String, Any?> {
    if (folder.isBlank()) throw HttpError(400, "folder is required")
    if (displayName.isBlank()) displayNames.remove(folder) else displayNames[folder] = displayName
    save()
    return mapOf("ok" to true, "folder" to folder, "displayName" to displayName)
}

/** GET /memory_folders: `{folders[], items[]}`. */
internal fun DesktopStore.memorySnapshot(): Map<String, Any?> = mapOf(
    "ok" to true,
    "folders" to memoryFolders.sortedBy { it.sortOrder }.map {
        mapOf(
            "id" to it.id, "title" to it.title, "parentId" to it.parentId, "createdBy" to it.createdBy,
            "sortOrder" to it.sortOrder, "updatedAt" to it.updatedAt,
        )
    },
    "items" to memoryAlbums.map { mapOf("folderId" to it.folderId, "albumName" to it.albumName, "addedAt" to it.addedAt) },
)

private fun DesktopStore.memoryFolder(id: String?): StoredMemoryFolder =
    memoryFolders.firstOrNull { it.id == id?.trim() } ?: throw HttpError(404, "Unknown memory folder '$id'")

private fun DesktopStore.replaceFolder(old: StoredMemoryFolder, new: StoredMemoryFolder) {
    memoryFolders[memoryFolders.indexOf(old)] = new
}

/** POST /memory_folders with an action; the reply carries the whole snapshot after the change. */
internal fun DesktopStore.memoryAction(body: Map<String, Any?>): Map<String, Any?> {
    val folderId = body.str("folderId")?.trim()
    val albumName = body.str("albumName")?.trim().orEmpty()
    val parentId = body.str("parentId")?.trim()?.takeIf { it.isNotEmpty() }
    var created: String? = null
    when (val action = body.str("action")) {
        "create" -> {
            val title = body.str("title")?.trim().orEmpty()
            if (title.isEmpty()) throw HttpError(400, "title is required")
            val id = body.str("id")?.trim()?.takeIf { it.isNotEmpty() } ?: newMemoryFolderId()
            if (memoryFolders.any { it.id == id }) throw HttpError(409, "Memory folder '$id' exists")
            parentId?.let { memoryFolder(it) }
            memoryFolders += StoredMemoryFolder(id, title, parentId, "mobile", memoryFolders.size, nowSeconds())
            created = id
        }
        "add_album" -> {
            memoryFolder(folderId)
            if (albumName.isEmpty()) throw HttpError(400, "albumName is required")
            if (memoryAlbums.none { it.folderId == folderId && it.albumName == albumName }) {
                memoryAlbums += StoredMemoryAlbum(folderId!!, albumName, nowSeconds())
            }
        }
        "rename" -> {
            val f = memoryFolder(folderId)
            val title = body.str("title")?.trim().orEmpty()
            if (title.isEmpty()) throw HttpError(400, "title is required")
            replaceFolder(f, f.copy(title = title, updatedAt = nowSeconds()))
        }
        "set_parent" -> {
            val f = memoryFolder(folderId)
            var p = parentId?.let { memoryFolder(it) }
            while (p != null) {
                if (p.id == f.id) throw HttpError(400, "A folder cannot move under itself")
                p = p.parentId?.let { id -> memoryFolders.firstOrNull { it.id == id } }
            }
            replaceFolder(f, f.copy(parentId = parentId, updatedAt = nowSeconds()))
        }
        else -> throw HttpError(400, "Unknown action '$action'")
    }
    save()
    return memorySnapshot() + listOfNotNull(created?.let { "id" to it })
}

/** DELETE /memory_folders?folderId=[&albumName=]: takes the album out, or deletes the folder. */
internal fun DesktopStore.memoryDelete(folderId: String?, albumName: String?): Map<String, Any?> {
    if (albumName.isNullOrBlank()) deleteMemoryFolder(folderId) else removeAlbum(folderId, albumName.trim())
    save()
    return memorySnapshot()
}

private fun DesktopStore.removeAlbum(folderId: String?, albumName: String) {
    memoryFolder(folderId)
    if (!memoryAlbums.removeAll { it.folderId == folderId && it.albumName == albumName }) {
        throw HttpError(404, "Album '$albumName' is not in '$folderId'")
    }
}

/** Deletes a memory folder and its album links; its sub folders move up to its parent. */
private fun DesktopStore.deleteMemoryFolder(folderId: String?) {
    val f = memoryFolder(folderId)
    memoryFolders.remove(f)
    memoryAlbums.removeAll { it.folderId == f.id }
    memoryFolders.filter { it.parentId == f.id }.forEach { replaceFolder(it, it.copy(parentId = f.parentId)) }
}

/**
 * GET /albums_hierarchy (DESKTOP-API §6.2): memory folders as virtual folders, each album folder
 * of the device listed too, and members as parent links (memory folder → sub folder or album).
 */
internal fun DesktopStore.albumsHierarchy(device: String?): Map<String, Any?> {
    val folders = mutableListOf<Map<String, Any?>>()
    val members = mutableListOf<Map<String, Any?>>()
    for (f in memoryFolders.sortedBy { it.sortOrder }) {
        folders += mapOf(
            "id" to f.id, "name" to "__semantic__${f.id}", "displayName" to f.title,
            "fullPath" to "semantic://virtual/${f.id}", "updatedAt" to f.updatedAt, "createdBy" to f.createdBy,
        )
        f.parentId?.let { members += mapOf("folderId" to it, "subFolderId" to f.id) }
    }
    val scoped = scoped(device)
    val albums = (folderNames(device).drop(1) + memoryAlbums.map { it.albumName }).distinct()
    for (name in albums) {
        val inAlbum = scoped.filter { it.folder == name }
        folders += mapOf(
            "id" to "album:$name", "name" to name, "displayName" to (displayNames[name] ?: name),
            "fullPath" to (inAlbum.firstOrNull()?.let { dirOf(it.device, name).absolutePath } ?: ""),
            "updatedAt" to (inAlbum.maxOfOrNull { it.receivedAt } ?: memoryAlbums.filter { it.albumName == name }.maxOfOrNull { it.addedAt } ?: 0L),
            "createdBy" to "desktop",
        )
    }
    memoryAlbums.forEach { members += mapOf("folderId" to it.folderId, "subFolderId" to "album:${it.albumName}") }
    return mapOf("folders" to mapOf("folders" to folders, "members" to members))
}
