package com.belvavan.backyapp.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/**
 * Persists or provides a stable device_id.
 * Fresh installs start with a random ID built from 4 random bytes.
 * After the first desktop link, a permanent Android identity is used:
 * the first 4 bytes of `sha256(AndroidId + "|" + package)`.
 *
 * Room is the primary store; the id is mirrored to SharedPreferences ([prefs]).
 */
object DeviceIdManager {
    /** Legacy SharedPreferences store, still mirrored from Room. */
    private const val PREFS_NAME = "backy_device"
    private const val KEY_DEVICE_ID = "device_id"

    /** Separate marker used to detect whether the user has ever linked a desktop. */
    private const val PREFS_HAS_CONNECTED_ONCE = "backy_has_connected_once"
    private const val KEY_CONNECTED = "connected"

    private val secureRandom = SecureRandom()

    private fun randomEightCharHex(): String {
        val bytes = ByteArray(4)
        secureRandom.nextBytes(bytes)
        return bytes.joinToString("") { b -> "%02x".format(b) }
    }

    private fun hasConnectedOnce(context: Context): Boolean =
        context.getSharedPreferences(PREFS_HAS_CONNECTED_ONCE, Context.MODE_PRIVATE)
            .getBoolean(KEY_CONNECTED, false)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun mirrorPrefsIfNeeded(context: Context, id: String) {
        val p = prefs(context)
        if (p.getString(KEY_DEVICE_ID, null) != id) {
            p.edit().putString(KEY_DEVICE_ID, id).apply()
        }
    }

    private fun dao(context: Context): DeviceIdentityDao =
        BackyDatabase.getDatabase(context).deviceIdentityDao()

    /**
     * Returns the device id. Reads from Room first. If missing, migrates from the legacy
     * SharedPreferences mirror, else creates.
     */
    fun getOrCreateDeviceId(context: Context): String {
        val fromDb = dao(context).getDeviceIdOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        if (fromDb != null) {
            mirrorPrefsIfNeeded(context, fromDb)
            return fromDb
        }
        val legacyPrefs = prefs(context).getString(KEY_DEVICE_ID, null)?.trim()?.takeIf { it.isNotEmpty() }
        if (legacyPrefs != null) {
            dao(context).upsert(DeviceIdentity(deviceId = legacyPrefs))
            return legacyPrefs
        }
        // User previously linked a desktop: use the deterministic permanent ID.
        val id = when {
            hasConnectedOnce(context) -> generateDeterministicId(context)
            else -> randomEightCharHex()   // fresh install (or never-linked)
        }
        dao(context).upsert(DeviceIdentity(deviceId = id))
        mirrorPrefsIfNeeded(context, id)
        return id
    }

    /**
     * Deterministic device ID derived from [Settings.Secure.ANDROID_ID] combined with the
     * package name; falls back to a random UUID when no Android ID is available.
     */
    @SuppressLint("HardwareIds")
    private fun generateDeterministicId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ).orEmpty().ifEmpty { UUID.randomUUID().toString() }
        val input = "$androidId|${context.packageName}"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
        return digest.take(4).joinToString("") { b -> "%02x".format(b) }
    }

    /** True if the device was marked as dropped. */
    fun isDropped(context: Context): Boolean =
        context.getSharedPreferences("backy_device_was_dropped", Context.MODE_PRIVATE).getBoolean("dropped", false)

    /**
     * Regenerates a new random device id and persists it.
     */
    fun regenerate(context: Context) {
        val id = randomEightCharHex()
        dao(context).upsert(DeviceIdentity(deviceId = id))
        prefs(context).edit().putString(KEY_DEVICE_ID, id).apply()
    }

    /**
     * Sets the device id to a specific (trimmed) value.
     */
    fun setDeviceId(context: Context, deviceId: String) {
        val trimmed = deviceId.trim()
        dao(context).upsert(DeviceIdentity(deviceId = trimmed))
        prefs(context).edit().putString(KEY_DEVICE_ID, trimmed).apply()
    }
}
