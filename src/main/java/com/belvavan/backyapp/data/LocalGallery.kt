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
        private const val CAMERA_BUCKET = "Camera"
        private const val THUMB_PROXY_EDGE = 1024
    }

    /** Emits the camera roll once per collection; MediaObserver triggers the next reload. */
    fun getCameraAlbumPhotos(): Flow<List<MediaItem>> = flow {
        val images = query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, isVideo = false)
        val videos = query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, isVideo = true)
        emit((images + videos).sortedWith(compareByDescending<MediaItem> { it.dateAdded }.thenByDescending { it.id }))
    }.flowOn(Dispatchers.IO)

    private fun query(collection: Uri, isVideo: Boolean): List<MediaItem> {
        val projection = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
        )
        if (isVideo) projection += MediaStore.Video.VideoColumns.DURATION
        val bucketColumn = if (isVideo) MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME
            else MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        val items = mutableListOf<MediaItem>()
        context.contentResolver.query(
            collection,
            projection.toTypedArray(),
            "$bucketColumn = ?",
            arrayOf(CAMERA_BUCKET),
            "${MediaStore.MediaColumns.DATE_ADDED} DESC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val dateCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val widthCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)
            val heightCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)
            val durationCol = if (isVideo) cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION) else -1
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                items += MediaItem(
                    id = id,
                    uri = ContentUris.withAppendedId(collection, id),
                    displayName = cursor.getString(nameCol).orEmpty(),
                    dateAdded = cursor.getLong(dateCol),
                    mimeType = cursor.getString(mimeCol) ?: if (isVideo) "video/*" else "image/*",
                    isVideo = isVideo,
                    duration = if (durationCol >= 0) cursor.getLong(durationCol) else 0L,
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
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.contentResolver.loadThumbnail(source, Size(THUMB_PROXY_EDGE, THUMB_PROXY_EDGE), null)
        } else if (item.isVideo) {
            @Suppress("DEPRECATION")
            MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, item.id, MediaStore.Video.Thumbnails.MINI_KIND, null)
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, item.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
        } ?: throw IllegalStateException("No thumbnail for $source")
        val dir = File(context.cacheDir, "share_cache").apply { mkdirs() }
        val file = File(dir, "thumb_${item.id}.jpg")
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) }
        Log.d(TAG, "Thumbnail proxy for $source: ${file.length()} B")
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }
}
