package com.belvavan.backyapp.data

import android.content.Context
import com.belvavan.backyapp.discovery.DesktopLinkKind
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class BackupRepository(private val context: Context) {

    /**
     * Fetches a file from a URL to a temp location for sharing via the native share sheet.
     * Files are saved in share_cache subfolder so they can be cleaned up after sharing.
     */
    suspend fun fetchFileToTemp(url: String, filename: String): Result<File> = withContext(Dispatchers.IO) {
        try {
            val shareDir = File(context.cacheDir, "share_cache")
            shareDir.mkdirs()
            // A filename with no dot falls back to "jpg". For example, "photo" gives "jpg" and
            // "a.b.png" gives "png".
            val extension = filename.substringAfterLast('.', "jpg")
            val tempFile = File(shareDir, "share_${System.currentTimeMillis()}.$extension")
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) return@withContext Result.failure(Exception("Download failed: ${response.code}"))
            val body = response.body?.byteStream() ?: return@withContext Result.failure(Exception("Empty response"))
            body.use { input ->
                FileOutputStream(tempFile).use { output -> input.copyTo(output) }
            }
            Result.success(tempFile)
        } catch (e: Exception) {
            android.util.Log.e("BackupRepository", "fetchFileToTemp error", e)
            Result.failure(e)
        }
    }

    /** Deletes all files in the share cache. */
    fun clearShareCache() {
        try {
            val dir = File(context.cacheDir, "share_cache")
            // A missing directory yields null here, which makes this a no-op. Subdirectories that
            // still hold files are not removed.
            dir.listFiles()?.forEach { it.delete() }
        } catch (_: Exception) {}
    }

    /** Deletes upload temp files from the cache dir. */
    fun clearUploadTempCache() {
        try {
            context.cacheDir.listFiles()?.forEach { file ->
                if (file.name.startsWith("upload_")) {
                    file.delete()
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Asks the desktop to delete an orphaned uploaded file.
     */
    suspend fun deleteOrphanFromServer(
        desktopUrl: String,
        filename: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        deleteOrphanOnIo(filename, this@BackupRepository, desktopUrl)
    }

    suspend fun postDevEchoBytes(
        desktopUrl: String,
        mediaItem: MediaItem
    ): Result<DevEchoBytesResult> = withContext(Dispatchers.IO) {
        try {
            val input = context.contentResolver.openInputStream(mediaItem.uri)
                ?: return@withContext Result.failure(Exception("Cannot open ${mediaItem.uri}"))
            val raw = input.use { stream ->
                val out = java.io.ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var total = 0
                // Reads at most 20 MB.
                val cap = 20 * 1024 * 1024
                // Reading stops at 20 MB, so a larger item is silently cut off and only its first
                // 20 MB are sent and compared.
                while (total < cap) {
                    // This caps each read so the total never passes the limit. For example, at
                    // 20,971,000 bytes read the next read asks for 520 bytes, not 8192.
                    val maxRead = minOf(buf.size, cap - total)
                    val n = stream.read(buf, 0, maxRead)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    total += n
                }
                out.toByteArray()
            }

            val mediaType = "application/octet-stream".toMediaType()
            val body = raw.toRequestBody(mediaType)
            val base = desktopUrl.trimEnd('/')
            val url = "$base/__backy_dev__/echo-bytes"
            val builder = Request.Builder()
                .url(url)
                .apply {
                    addHeader(
                        "X-Backy-Echo-Filename",
                        mediaItem.displayName.ifBlank { "echo-bytes" }
                    )
                }
                .post(body)
            client.newCall(builder.build()).execute().use { response ->
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                if (!response.isSuccessful) {
                    return@withContext Result.failure(Exception("HTTP ${response.code}"))
                }
                val returned = response.body?.bytes()
                    ?: return@withContext Result.failure(Exception("Empty response body"))
                val result = DevEchoBytesResult(
                    sentBytes = raw.size,
                    receivedBytes = returned,
                )
                // The comparison is against the possibly truncated bytes actually sent, not the
                // whole file.
                if (!result.verifyRoundTrip(raw)) {
                    return@withContext Result.failure(
                        Exception("Echo mismatch: sent ${raw.size} B, got ${returned.size} B")
                    )
                }
                return@withContext Result.success(result)
            }
        } catch (e: Exception) {
            return@withContext Result.failure(e)
        }
    }

    /**
     * Health-checks the desktop.
     */
    suspend fun checkDesktopHealth(
        desktopUrl: String,
        totalCount: Int? = null,
        linkKind: DesktopLinkKind? = null,
    ): Result<DesktopHealthResult> = withContext(Dispatchers.IO) {
        checkDesktopHealthOnIo(
            desktopUrl = desktopUrl,
            pendingItemCount = totalCount,
            linkKind = linkKind,
            repo = this@BackupRepository,
        )
    }

}
