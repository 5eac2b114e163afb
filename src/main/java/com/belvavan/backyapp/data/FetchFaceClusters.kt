package com.belvavan.backyapp.data

import android.util.Log
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun BackupRepository.fetchFaceClusters(
    desktopUrl: String,
    folder: String
): Result<List<FaceCluster>> = withContext(Dispatchers.IO) {
    try {
        val encodedFolder = URLEncoder.encode(folder, "UTF-8")
        val request = Request.Builder()
            .url("$desktopUrl/api/faces/clusters?folder=$encodedFolder")
            .get()
            .build()
        val response = client.newCall(request).execute()
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Face clusters failed: ${response.code}"))
        }
        val body = response.body?.string() ?: "{}"
        val json = JSONObject(body)
        val clusters = json.optJSONArray("clusters") ?: JSONArray()
        // A non-object entry throws here and fails the whole list.
        val list = (0 until clusters.length()).map { i ->
            val o = clusters.getJSONObject(i)
            // An explicit thumb path is preferred. Otherwise it is derived from the server's
            // thumbnail URL.
            val bestFaceThumbPath = o.optString("bestFaceThumbPath", "").ifBlank {
                extractFaceThumbPathFromUrl(
                    o.optString("bestFaceThumbnailUrl", ""),
                    folder
                )
            }
            val sourceFilenames = buildList {
                val arr = o.optJSONArray("sourceFilenames")
                if (arr != null) {
                    for (j in 0 until arr.length()) {
                        // Filenames are trimmed, and blank ones are dropped.
                        val filename = arr.optString(j, "").trim()
                        if (filename.isNotEmpty()) add(filename)
                    }
                }
                // Without source filenames, the original media id stands in for them
                if (isEmpty()) {
                    val fallbackMediaId = o.optString("originalMediaId", "").trim()
                    if (fallbackMediaId.isNotEmpty()) add(fallbackMediaId)
                }
            }
            // If nothing can be built from the thumb path, the server's thumbnail URL is used as
            // sent.
            FaceCluster(
                clusterId = o.optLong("clusterId", 0L),
                bestFaceThumbnailUrl = buildFaceThumbnailUrl(
                    desktopUrl = desktopUrl,
                    clientId = DeviceIdManager.getOrCreateDeviceId(context),
                    folder = folder,
                    bestFaceThumbPath = bestFaceThumbPath
                ).ifBlank { o.optString("bestFaceThumbnailUrl", "") },
                bestFaceThumbPath = bestFaceThumbPath,
                originalMediaId = o.optString("originalMediaId", ""),
                count = o.optInt("count", 0).coerceAtLeast(sourceFilenames.size.coerceAtLeast(1)),
                sourceFilenames = sourceFilenames,
                displayName = o.optString("displayName", "").trim()
            )
        }.sortedWith(compareByDescending<FaceCluster> { it.count }.thenBy { it.clusterId })
        Result.success(list)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchFaceClusters error", e)
        Result.failure(e)
    }
}
