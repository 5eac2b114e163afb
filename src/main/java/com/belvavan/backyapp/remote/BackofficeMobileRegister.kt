/*
 * Sends a fire-and-forget registration of this phone to the back-office server. It builds a JSON
 * body from the phone's signaling device id and the version, and adds the linked desktop id when
 * one is stored. It then posts that body asynchronously on the shared BackyHttp client.
 * BackyHttp.init must already have run, because the client getter throws otherwise; that throw is
 * caught and only logged. Outcomes are only logged and never retried.
 */
package com.belvavan.backyapp.remote

import android.app.Application
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Registers this phone with the backoffice register-mobile API
 * (with `desktop_device_id` when a desktop id is stored). Best-effort; uses the shared [BackyHttp] client.
 */
object BackofficeMobileRegister {

    private const val TAG = "BackofficeRegister"
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    fun enqueueOnProcessStart(app: Application) {
        // The back-office address is a setting (system property backy.officeUrl) for runs on this machine.
        val base = (System.getProperty("backy.officeUrl") ?: "https://office.example-site.example").trim().trimEnd('/')
        if (base.isEmpty()) return
        val url = "$base/api/register/mobile"
        val phoneId = DesktopRemoteSession.getInstance(app).signalingDeviceId().trim()
        // The signaling id is the registered name, so without it there is nothing to register.
        if (phoneId.isEmpty()) {
            Log.w(TAG, "skip: empty signaling device id")
            return
        }
        val versionName = "2.5.22"
        val bodyStr = JSONObject().apply {
            put("name", phoneId)
            put("version", versionName)
            val desk = DesktopSignalingIdStore.get(app).trim()
            // The store's fallback value counts as no desktop, so no desktop fields are sent for
            // it.
            if (desk.isNotEmpty() &&
                desk != DesktopSignalingIdStore.FALLBACK_DESKTOP_ID
            ) {
                put("desktop_device_id", desk)
                put("desktop_name", desk)
            }
        }.toString()
        val request = Request.Builder()
            .url(url)
            .post(bodyStr.toRequestBody(JSON_MEDIA))
            .header("User-Agent", "Backy-Android/$versionName")
            .apply {
                val token = "".trim()
                if (token.isNotEmpty()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()
        // enqueue runs the call on OkHttp's dispatcher threads; this catch covers synchronous
        // throws such as an uninitialized client.
        try {
            BackyHttp.client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.d(TAG, "register failed: ${e.message}")
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response so its connection can be reused; only 204 counts as
                    // success, and any other code, including 200, is logged at debug level.
                    response.use { res ->
                        if (res.code == 204) {
                            Log.i(TAG, "register ok: $phoneId")
                        } else {
                            Log.d(TAG, "register HTTP ${res.code} for $phoneId")
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.d(TAG, "register enqueue: ${e.message}")
        }
    }
}
