package com.belvavan.backyapp.data

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONObject

class BackupRepository(private val context: Context) {

    companion object {
        private const val TAG = "BackupRepository"
    }

    data class FavoriteItem(
        val folder: String,
        val filename: String,
        val addedAt: Long
    )

    /**
     * Uploads via streaming multipart — file bytes never materialize in memory.
     * The SHA-256 is computed in a separate pass over the content URI before the upload.
     */
    suspend fun uploadToDesktop(
        mediaItem: MediaItem,
        desktopUrl: String,
        onProgress: (Float) -> Unit = {},
        totalCount: Int? = null,
        repairFilename: String? = null,
        repairRequested: Boolean = false
    ): Result<UploadResult> = withContext(Dispatchers.IO) {
        val fileName = getFileName(context, mediaItem.uri) ?: "image_${mediaItem.id}.jpg"
        val fileSize = getContentLength(mediaItem.uri)

        // A negative size means neither the descriptor nor the _size column gave a length. This is
        // reported as a non-permanent failure, not thrown.
        if (fileSize < 0) {
            Log.w(TAG, "Could not get content length for ${mediaItem.uri}, skipping")
            return@withContext Result.success(UploadResult(false, null, "Could not read file size"))
        }

        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
        val encodedDeviceId = URLEncoder.encode(deviceId, Charsets.UTF_8.name())
        val url = "${desktopUrl.trimEnd('/')}/upload?device=$encodedDeviceId"
        Log.d(TAG, "Uploading to $url (streaming, ${fileSize / 1024}KB)")

        val contentType = mediaItem.mimeType.ifEmpty { "image/jpeg" }.toMediaType()
        val uploadBody = StreamingUriRequestBody(
            context = context,
            uri = mediaItem.uri,
            contentLength = fileSize,
            contentType = contentType,
            onProgress = { written, total ->
                onProgress(if (total > 0) written.toFloat() / total else 0f)
            }
        )

        try {
            // The content URI is read twice: once here to hash it and again while the body
            // streams. If it can't be opened, the throw lands in the catch below as a
            // non-permanent failure.
            val expectedUploadSha256 = context.contentResolver.openInputStream(mediaItem.uri)?.use {
                calculateUploadSHA256(it)
            } ?: throw IllegalStateException("Could not open ${mediaItem.uri}")

            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, uploadBody)
                .addFormDataPart("media_id", mediaItem.id.toString())
                .addFormDataPart("original_date_added", mediaItem.dateAdded.toString())
                .addFormDataPart("duration_ms", mediaItem.duration.toString())
                .addFormDataPart("sha256", expectedUploadSha256)
            if (repairRequested) multipartBuilder.addFormDataPart("repair", "true")
            repairFilename?.let { multipartBuilder.addFormDataPart("repair_filename", it) }
            val multipart = multipartBuilder.build()

            val requestBuilder = Request.Builder()
                .url(url)
                .post(multipart)
            // The header is sent only for a positive count.
            if (totalCount != null && totalCount > 0) {
                requestBuilder.addHeader("X-Backy-Total-Count", totalCount.toString())
            }
            val request = requestBuilder.build()

            getClient().newCall(request).execute().use { response ->
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.success(UploadResult(false, null, "Device was dropped from server", 0L))
                }
                if (response.isSuccessful) {
                    // A missing body parses as "{}", so every opt* falls back to its default and
                    // the upload ends unverified. A non-JSON body makes JSONObject throw instead,
                    // which is caught below.
                    val body = response.body?.string() ?: "{}"
                    val json = JSONObject(body)
                    // The reply must confirm the upload and echo the SHA-256 computed here.
                    val serverFilename = json.optString("filename", "")
                    val serverId       = json.optLong("id", 0L)
                    // A repair counts as confirmed only if the desktop reports "repaired" and,
                    // when a specific filename was asked for, echoes that same filename back.
                    val repairWanted = repairRequested || repairFilename != null
                    val repaired = json.optBoolean("repaired", false)
                        && (repairFilename == null || serverFilename == repairFilename)
                    if (repairWanted && !repaired) {
                        return@withContext Result.success(
                            UploadResult(
                                false,
                                null,
                                "Desktop did not confirm repair. Update the desktop app and try again.",
                                permanent = true
                            )
                        )
                    }
                    // Success needs all of these: "ok", a SHA-256 echo matching the local digest
                    // (hex case ignored), a non-blank filename and a positive id. Anything less is
                    // a permanent failure.
                    val verified = json.optBoolean("ok", false)
                        && expectedUploadSha256.equals(json.optString("sha256", ""), ignoreCase = true)
                    if (verified && serverFilename.isNotBlank() && serverId > 0) {
                        Log.d(TAG, "Verified upload success: $fileName, server filename: $serverFilename, id: $serverId")
                        Result.success(UploadResult(true, serverFilename, null, serverId))
                    } else {
                        Result.success(
                            UploadResult(
                                false,
                                null,
                                "Desktop did not confirm SHA-256 verification; update the desktop app if needed",
                                permanent = true
                            )
                        )
                    }
                } else {
                    // Prefer the desktop's reason from the response body over the HTTP status line.
                    val code = response.code
                    // The body can be read only once, so it is read here and nowhere else on the
                    // error path.
                    val bodyMsg = response.body?.string()?.trim().orEmpty()
                    val message = if (bodyMsg.isNotEmpty()) {
                        "Upload failed: $code — $bodyMsg"
                    } else {
                        "Upload failed: $code ${response.message}"
                    }
                    Log.e(TAG, message)
                    Result.success(UploadResult(false, null, message, permanent = permanentUploadFailure(code)))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Upload error", e)
            Result.success(UploadResult(false, null, e.message ?: "Upload failed"))
        }
    }

    private fun getContentLength(uri: Uri): Long {
        return try {
            // The descriptor's statSize is used first; the cursor's _size column is the fallback.
            context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: run {
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)
                    ?.use { if (it.moveToFirst()) {
                        val col = it.getColumnIndex(MediaStore.MediaColumns.SIZE)
                        if (col >= 0) it.getLong(col) else -1L
                    } else -1L } ?: -1L
            }
        } catch (e: Exception) {
            -1L
        }
    }

    /**
     * The name comes from the display name, then the last path segment, then a timestamped
     * fallback.
     */
    private fun getFileName(context: Context, uri: Uri): String? {
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex >= 0 && cursor.moveToFirst()) {
                val name = cursor.getString(nameIndex)
                if (!name.isNullOrBlank()) return name
            }
        }
        return uri.lastPathSegment?.takeIf { it.isNotBlank() }
            ?: "image_${System.currentTimeMillis()}.jpg"
    }

}
