/*
 * Stand-in for the system media provider's delete and trash requests (MediaStore.createDeleteRequest,
 * MediaStore.createTrashRequest), which Robolectric's own media provider does not answer. It wraps
 * that provider for every other call, answers each request with a PendingIntent (the system's
 * confirmation screen) and keeps the URIs each request named in [requests] or [trashRequests].
 */
package stubs.media

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import org.robolectric.shadows.ShadowContentResolver

class MediaDeleteRequests private constructor(private val media: ContentProvider) : ContentProvider() {
    val requests = mutableListOf<List<Uri>>()
    val trashRequests = mutableListOf<List<Uri>>()

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val named = when (method) {
            "create_delete_request" -> requests
            "create_trash_request" -> trashRequests
            else -> return media.call(method, arg, extras)
        }
        val clip = extras?.getParcelable("clip_data", ClipData::class.java)
        named += (0 until (clip?.itemCount ?: 0)).map { clip!!.getItemAt(it).uri }
        val intent = PendingIntent.getActivity(context, requests.size + trashRequests.size, Intent("stubs.media.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", intent) }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = media.getType(uri)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? =
        media.query(uri, projection, selection, args, sortOrder)
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor? =
        media.query(uri, projection, queryArgs, cancellationSignal)
    override fun insert(uri: Uri, values: ContentValues?) = media.insert(uri, values)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = media.update(uri, values, selection, args)
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = media.delete(uri, selection, args)
    override fun openFile(uri: Uri, mode: String) = media.openFile(uri, mode)

    companion object {
        /** Puts the stand-in in front of the media provider Robolectric installed. */
        fun install(context: Context): MediaDeleteRequests {
            val media = ShadowContentResolver.getProvider(Uri.parse("content://${MediaStore.AUTHORITY}"))
            return MediaDeleteRequests(media).apply {
                attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY })
                ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this)
            }
        }
    }
}
