/*
 * Reads the device's images and videos whose MediaStore bucket display name is "Camera" into
 * MediaItem lists, and writes downscaled JPEG copies that can be shared through FileProvider.
 * getCameraAlbumPhotos wraps a single query in a cold flow on the IO dispatcher, so each
 * collection queries MediaStore again and emits one complete list. getThumbnailProxyUri works
 * apart from the listing: it loads a thumbnail, saves it under the cache directory and returns a
 * content URI for that file. The two share only the context's content resolver.
 */
package com.belvavan.backyapp.data

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * The device's camera roll, read from MediaStore through the content resolver: the images and
 * videos of the "Camera" bucket, newest first.
 */
class LocalGallery(private val context: Context) {

    companion object {
        private const val TAG = "LocalGallery"
        /**
         * Compared with = against BUCKET_DISPLAY_NAME, so only rows whose bucket has exactly this
         * display name are listed.
         */
        private const val CAMERA_BUCKET = "Camera"
        /**
         * Passed as both width and height of the size asked of loadThumbnail, so the request is
         * 1024 by 1024.
         */
        private const val THUMB_PROXY_EDGE = 1024
    }

    /**
     * Emits the camera roll once per collection, newest first (by DATE_ADDED, then by id);
     * MediaObserver triggers the next reload.
     */
    fun getCameraAlbumPhotos(): Flow<List<MediaItem>> = flow {
        // Flow is cold, so every collector runs its own query. flowOn moves the blocking cursor
        // work off the collector's dispatcher.
        emit(queryCameraRoll())
    }.flowOn(Dispatchers.IO)

    /** One query over MediaStore's files table for the images and videos of the Camera bucket. */
    private fun queryCameraRoll(): List<MediaItem> {
        // DURATION is fetched for every row but read only for videos.
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.Video.VideoColumns.DURATION,
        )
        // Placeholders are filled from args in order: image type, video type, then the bucket
        // name.
        val selection = "(${MediaStore.Files.FileColumns.MEDIA_TYPE} = ? OR ${MediaStore.Files.FileColumns.MEDIA_TYPE} = ?)" +
            " AND ${MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME} = ?"
        val args = arrayOf(
            MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
            MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString(),
            CAMERA_BUCKET,
        )
        val items = mutableListOf<MediaItem>()
        // The files table covers both media types in one query, sorted newest first with _ID
        // breaking ties. For example, two shots added in the same second with ids 41 and 42 list
        // 42 first. A null cursor skips use, and the list comes back empty.
        context.contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            projection,
            selection,
            args,
            "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            // Every looked-up column is in the projection, so getColumnIndexOrThrow finds each
            // one.
            val typeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val dateCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val widthCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
            val heightCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
            val durationCol = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                val isVideo = cursor.getInt(typeCol) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // The URI is built on the video or image collection, not the files table, so a
                // video with id 42 becomes the video collection URI ending in /42.
                val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                items += MediaItem(
                    id = id,
                    uri = ContentUris.withAppendedId(collection, id),
                    displayName = cursor.getString(nameCol).orEmpty(),
                    dateAdded = cursor.getLong(dateCol),
                    mimeType = cursor.getString(mimeCol) ?: if (isVideo) "video/*" else "image/*",
                    isVideo = isVideo,
                    duration = if (isVideo) cursor.getLong(durationCol) else 0L,
                    sizeBytes = cursor.getLong(sizeCol),
                    width = cursor.intOrNull(widthCol),
                    height = cursor.intOrNull(heightCol),
                )
            }
        }
        return items
    }

    private fun Cursor.intOrNull(col: Int): Int? = if (isNull(col)) null else getInt(col)

    /**
     * A downscaled JPEG copy of [item] in the share cache, as a FileProvider URI, for sharing
     * when the original is too large to send as it is.
     */
    suspend fun getThumbnailProxyUri(item: GalleryItem.Local): Uri = withContext(Dispatchers.IO) {
        val source = item.contentUri
        // Android Q and later load by URI; older versions use the legacy MINI_KIND thumbnails
        // keyed by the MediaStore id. A null bitmap from either branch becomes an
        // IllegalStateException.
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.loadThumbnail(source, Size(THUMB_PROXY_EDGE, THUMB_PROXY_EDGE), null)
        } else if (item.isVideo) {
            @Suppress("DEPRECATION")
            MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, item.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
        } ?: throw IllegalStateException("No thumbnail for $source")
        // mkdirs does nothing when the directory already exists; its result is not checked.
        val dir = File(context.cacheDir, "share_cache").apply { mkdirs() }
        // The name depends only on the id, so sharing item 42 twice overwrites thumb_42.jpg rather
        // than adding a file.
        val file = File(dir, "thumb_${item.id}.jpg")
        // JPEG at quality 90. use closes the stream even if compress throws.
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) }
        Log.d(TAG, "Thumbnail proxy for $source: ${file.length()} B")
        // The authority and a path covering share_cache must match a FileProvider declared for
        // this package, or getUriForFile throws IllegalArgumentException.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}
