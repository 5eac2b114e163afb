/*
 * Stand-in for the desktop's side of Google Drive (DESKTOP-API.md §11): what the desktop writes
 * into the stand-in Drive in real life, taken from a DesktopStandIn. It mirrors backed-up items'
 * thumbnails into <Backy>/<device>/[<folder>/]<filename>.thumb, and answers the phone's full-res
 * requests <Backy>/<Backy_Requests>/request_<uuid>.json: it uploads the original next to the request
 * and rewrites the request with "status":"completed","drive_file_id":<id> ("status":"failed" with
 * an "error" when the desktop has no such file). Folder names get the "dev_" prefix when [dev].
 */
package stubs.drive

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import stubs.desktop.DesktopStandIn
import stubs.desktop.Json
import stubs.desktop.Media
import stubs.desktop.StoredItem
import stubs.desktop.str

class DesktopDriveAgent(private val drive: DriveStandIn, private val desktop: DesktopStandIn, dev: Boolean = false) {

    val backyFolderName = if (dev) "dev_Backy" else "Backy"
    val requestsFolderName = if (dev) "dev_Backy_Requests" else "Backy_Requests"

    private var worker: ExecutorService? = null
    private val onCreate: (DriveFile) -> Unit = { file ->
        if (file.name.startsWith("request_")) worker?.execute { poll() }
    }

    /** The id of the Backy folder in My Drive, created when missing (the desktop makes it on linking). */
    fun backyFolder(): String = drive.folder(backyFolderName)

    /** Writes [item]'s thumbnail (the desktop's /thumbnail JPEG) as <Backy>/<device>/[<folder>/]<filename>.thumb. */
    fun mirrorThumbnail(item: StoredItem): DriveFile {
        var parent = drive.folder(item.device, backyFolder())
        if (item.folder != "default") parent = drive.folder(item.folder, parent)
        val jpeg = Media.thumbnailJpeg(desktop.fileOf(item), item.isVideo, Media.THUMB_SIDE)
        return drive.put("${item.filename}.thumb", parent, jpeg, "image/jpeg")
    }

    /** Answers every pending request in <Backy>/<Backy_Requests>; returns how many it answered. */
    @Synchronized
    fun poll(): Int {
        val backy = drive.find(backyFolderName)?.takeIf { it.isFolder } ?: return 0
        val requests = drive.find(requestsFolderName, backy.id)?.takeIf { it.isFolder } ?: return 0
        var answered = 0
        for (request in drive.children(requests.id)) {
            if (!request.name.startsWith("request_") || !request.name.endsWith(".json")) continue
            val json = runCatching { Json.readObject(String(request.bytes, Charsets.UTF_8)) }.getOrNull() ?: continue
            if ((json.str("status") ?: "pending") != "pending") continue
            val name = json.str("file_name").orEmpty()
            val items = desktop.items().filter { it.filename == name }
            val item = items.firstOrNull { it.folder == "default" } ?: items.firstOrNull()
            val answer = if (item == null) {
                json + mapOf("status" to "failed", "error" to "File not found on desktop: $name")
            } else {
                val original = drive.put(item.filename, requests.id, desktop.fileOf(item).readBytes(), Media.contentType(item.filename))
                json + mapOf("status" to "completed", "drive_file_id" to original.id)
            }
            drive.update(request.id, Json.write(answer).toByteArray(Charsets.UTF_8))
            answered++
        }
        return answered
    }

    /** From now on answers each request as soon as the app creates it, on a background thread. */
    fun start(): DesktopDriveAgent = apply {
        check(worker == null) { "Already started" }
        worker = Executors.newSingleThreadExecutor { r -> Thread(r, "desktop-drive-agent").apply { isDaemon = true } }
        drive.onCreate(onCreate)
        backyFolder()
        worker?.execute { poll() }
    }

    fun stop() {
        drive.removeListener(onCreate)
        worker?.shutdownNow()
        worker = null
    }
}
