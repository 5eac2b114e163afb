package com.belvavan.backyapp

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.function.Supplier
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf

/** Test helper: camera-roll items put into Robolectric's MediaStore, with readable bytes. */
object TestMedia {
    /** A small real JPEG, its colour set by [seed] so files differ. */
    fun jpeg(seed: Int, width: Int = 64, height: Int = 48): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(seed * 40 % 256, seed * 90 % 256, seed * 150 % 256)
        g.fillRect(0, 0, width, height)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /** Inserts [files] in order, a second apart (videos by their .mp4 name); returns their ids by name. */
    fun insertAll(context: Context, files: Map<String, ByteArray>): Map<String, Long> =
        files.entries.mapIndexed { i, (name, bytes) ->
            name to insert(context, name, bytes, 1_000L * (i + 1), video = name.endsWith(".mp4"))
        }.toMap()

    /**
     * Inserts a row the way MediaStore holds it (Robolectric's provider takes type, date and
     * bucket on update) and makes [bytes] readable through the content resolver. Returns its id.
     */
    fun insert(
        context: Context,
        name: String,
        bytes: ByteArray,
        dateAdded: Long,
        video: Boolean = false,
        bucket: String = "Camera",
        extra: ContentValues.() -> Unit = {},
    ): Long {
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = context.contentResolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else "image/jpeg")
            put(MediaStore.MediaColumns.SIZE, bytes.size.toLong())
            extra()
        })!!
        context.contentResolver.update(uri, ContentValues().apply {
            put(
                MediaStore.Files.FileColumns.MEDIA_TYPE,
                if (video) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
            )
            put(MediaStore.MediaColumns.DATE_ADDED, dateAdded)
            put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket)
        }, null, null)
        val id = uri.lastPathSegment!!.toLong()
        // The app reads items by the URI of their own collection.
        val itemUri = Uri.withAppendedPath(collection, "$id")
        shadowOf(context.contentResolver).registerInputStreamSupplier(itemUri, Supplier { ByteArrayInputStream(bytes) })
        // The provider's file holds the bytes too, so file descriptors give the real size.
        context.contentResolver.query(itemUri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { File(it).apply { parentFile?.mkdirs() }.writeBytes(bytes) }
        }
        return id
    }
}
