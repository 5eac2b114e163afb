package com.belvavan.backyapp.data

import android.util.Log
import com.belvavan.backyapp.BuildConfig
import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.toHealthHeaderValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun BackupRepository.checkDesktopHealth(
        desktopUrl: String,
        totalCount: Int? = null,
        linkKind: DesktopLinkKind? = null
    ): Result<DesktopHealthResult> = withContext(Dispatchers.IO) {
        try {
            val requestBuilder = Request.Builder()
                .url("$desktopUrl/health")
                .get()
            // The count header is sent only for a positive count; null, zero or negative leave it
            // out.
            if (totalCount != null && totalCount > 0) {
                requestBuilder.addHeader("X-Backy-Total-Count", totalCount.toString())
            }
            if (linkKind != null) {
                requestBuilder.addHeader("X-Backy-Link-Kind", linkKind.toHealthHeaderValue())
            }
            val request = requestBuilder.build()
            client.newCall(request).execute().use { response ->
                if (isTrustedDeviceDroppedResponse(response)) {
                    return@withContext Result.failure(DeviceDroppedException())
                }
                val bodyStr = response.body?.string().orEmpty()
                var signalingDeviceId: String? = null
                var backyDev: Boolean? = null
                // Only a body that looks like a JSON object is parsed; a parse error leaves both
                // fields null and the check continues.
                if (bodyStr.trimStart().startsWith("{")) {
                    try {
                        val json = JSONObject(bodyStr)
                        // A blank or absent signalingDeviceId becomes null.
                        signalingDeviceId = json.optString("signalingDeviceId", "")?.takeIf { it.isNotBlank() }
                        if (json.has("backyDev")) backyDev = json.optBoolean("backyDev")
                    } catch (_: Exception) {
                    }
                }
                // App IS_DEV must match desktop backyDev
                val devModeMatch = if (BuildConfig.IS_DEV) {
                    // A dev build needs an explicit true. A missing flag is treated like false, so
                    // it passes only a release build.
                    backyDev == true
                } else {
                    backyDev != true
                }
                // A dev/prod mismatch still returns Result.success with ok = false, so callers
                // must read ok, not just the Result.
                val ok = response.isSuccessful && devModeMatch
                if (response.isSuccessful && !devModeMatch) {
                    Log.w("BackupRepository", "GET /health dev/prod mismatch: app IS_DEV=${BuildConfig.IS_DEV}, desktop backyDev=$backyDev")
                }
                Result.success(
                    DesktopHealthResult(
                        ok = ok,
                        signalingDeviceId = signalingDeviceId,
                        backyDev = backyDev
                    )
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
