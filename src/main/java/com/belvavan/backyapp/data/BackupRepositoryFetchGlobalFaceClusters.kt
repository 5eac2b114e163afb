package com.belvavan.backyapp.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * A negative offset is sent as 0. The limit is sent only when it is positive; otherwise the server
 * picks the page size.
 */
internal suspend fun BackupRepository.fetchGlobalFaceClusters(
    desktopUrl: String,
    offset: Int = 0,
    limit: Int? = null
): Result<GlobalFaceClusterPage> = withContext(Dispatchers.IO) {
    try {
        val httpUrl = "$desktopUrl/api/faces/global/clusters".toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("offset", offset.coerceAtLeast(0).toString())
            ?.also { builder ->
                if (limit != null && limit > 0) {
                    builder.addQueryParameter("limit", limit.toString())
                }
            }
            ?.build()
        // If the base URL cannot be parsed, this plain string is used instead. It keeps the offset
        // but never carries a limit.
        val requestUrl = httpUrl?.toString()
            ?: "$desktopUrl/api/faces/global/clusters?offset=${offset.coerceAtLeast(0)}"
        val requestBuilder = Request.Builder()
            .url(requestUrl)
            .get()

        val response = client.newCall(requestBuilder.build()).execute()
        if (isTrustedDeviceDroppedResponse(response)) {
            return@withContext Result.failure(DeviceDroppedException())
        }
        if (!response.isSuccessful) {
            return@withContext Result.failure(Exception("Global face clusters failed: ${response.code}"))
        }

        val body = response.body?.string() ?: "{}"
        val envelope = JSONObject(body)
        val json = envelope.optJSONArray("clusters") ?: JSONArray()
        val clusters = mutableListOf<FaceCluster>()
        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)

        for (i in 0 until json.length()) {
            val obj = json.getJSONObject(i)
            val bestFacePath = obj.optString("bestFaceThumbPath", "")
            val sourceFilenamesArr = obj.optJSONArray("sourceFilenames")
            val sourceFilenames = mutableListOf<String>()
            if (sourceFilenamesArr != null) {
                for (j in 0 until sourceFilenamesArr.length()) {
                    val fileName = sourceFilenamesArr.optString(j, "").trim()
                    if (fileName.isNotEmpty()) sourceFilenames.add(fileName)
                }
            }
            val representativesArr = obj.optJSONArray("representatives")
            val representatives = mutableListOf<FaceRepresentative>()
            if (representativesArr != null) {
                for (j in 0 until representativesArr.length()) {
                    val repObj = representativesArr.optJSONObject(j) ?: continue
                    val thumbPath = repObj.optString("thumbPath", "").trim()
                    if (thumbPath.isEmpty()) continue
                    representatives.add(
                        FaceRepresentative(
                            thumbPath = thumbPath,
                            thumbnailUrl = buildGlobalFaceThumbnailUrl(desktopUrl, deviceId, thumbPath)
                        )
                    )
                }
            }
            // This URL is built even when the path is blank. A blank URL then falls back to the
            // server's bestFaceThumbnailUrl.
            val bestFaceThumbnailUrl = buildGlobalFaceThumbnailUrl(desktopUrl, deviceId, bestFacePath)
            // The best face is added last, so distinctBy keeps the earlier representative entry
            // when the paths match.
            if (bestFacePath.isNotBlank()) {
                representatives.add(
                    FaceRepresentative(
                        thumbPath = bestFacePath,
                        thumbnailUrl = bestFaceThumbnailUrl
                    )
                )
            }

            val representativeRows = representatives.distinctBy { it.thumbPath }
            // globalPersonId wins over clusterId, and the value is 0 when neither is present. This
            // ID also forms part of the preference key.
            val clusterId = obj.optLong("globalPersonId", obj.optLong("clusterId", 0L))
            val prefs = context.getSharedPreferences("backy_ui", Context.MODE_PRIVATE)
            // A representative previously chosen by the user takes precedence over the server's best face.
            val selectedRepresentativeThumb = prefs.getString(
                "global_face_representative_${deviceId}_$clusterId",
                null
            )
            // A saved thumb that is no longer among this cluster's representatives is ignored, and
            // the server's best face is used.
            val selectedRepresentative = representativeRows.find { it.thumbPath == selectedRepresentativeThumb }
            val finalThumbUrl = selectedRepresentative?.thumbnailUrl ?: bestFaceThumbnailUrl.ifBlank {
                obj.optString("bestFaceThumbnailUrl", "")
            }
            val finalThumbPath = selectedRepresentative?.thumbPath ?: bestFacePath
            val finalRepresentatives = representativeRows

            clusters.add(
                FaceCluster(
                    clusterId = clusterId,
                    bestFaceThumbnailUrl = finalThumbUrl,
                    bestFaceThumbPath = finalThumbPath,
                    coverOriginalMediaId = obj.optString("originalMediaId", ""),
                    count = obj.optInt("count", 0).coerceAtLeast(1),
                    sourceFilenames = sourceFilenames,
                    representatives = finalRepresentatives,
                    displayName = obj.optString("displayName", "").trim()
                )
            )
        }
        // Largest clusters come first, and ties go to the lower ID. The order holds only within
        // this page.
        clusters.sortWith(compareByDescending<FaceCluster> { it.count }.thenBy { it.clusterId })

        // Missing envelope fields are derived from the request. For example, offset 20 with 5
        // clusters gives limit 5 and total 25.
        val page = GlobalFaceClusterPage(
            clusters = clusters,
            offset = envelope.optInt("offset", offset.coerceAtLeast(0)),
            limit = envelope.optInt("limit", clusters.size.coerceAtLeast(1)),
            total = envelope.optInt("total", offset.coerceAtLeast(0) + clusters.size),
            hasMore = envelope.optBoolean("hasMore", false)
        )
        Result.success(page)
    } catch (e: Exception) {
        Log.e("BackupRepository", "fetchGlobalFaceClusters error", e)
        Result.failure(e)
    }
}
