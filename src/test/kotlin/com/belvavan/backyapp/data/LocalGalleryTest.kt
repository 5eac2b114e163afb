package com.belvavan.backyapp.data

import android.app.Application
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalGalleryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Inserts a row the way MediaStore holds it; Robolectric's provider takes type, date and bucket on update. */
    private fun insert(collection: Uri, name: String, mime: String, mediaType: Int, bucket: String, dateAdded: Long,
                       extra: ContentValues.() -> Unit = {}): Long {
        val uri = context.contentResolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            extra()
        })!!
        context.contentResolver.update(uri, ContentValues().apply {
            put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType)
            put(MediaStore.MediaColumns.DATE_ADDED, dateAdded)
            put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket)
        }, null, null)
        return uri.lastPathSegment!!.toLong()
    }

    @Test
    fun cameraRollListsCameraImagesAndVideosNewestFirst() {
        val image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
        val video = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
        val old = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "old.jpg", "image/jpeg", image, "Camera", 100L)
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "shot.png", "image/png", image, "Screenshots", 200L)
        val clip = insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", video, "Camera", 300L) {
            put(MediaStore.MediaColumns.SIZE, 4096L)
            put(MediaStore.MediaColumns.WIDTH, 640)
            put(MediaStore.Video.VideoColumns.DURATION, 5_000L)
        }

        val items = runBlocking { LocalGallery(context).getCameraAlbumPhotos().first() }

        assertEquals(listOf("clip.mp4", "old.jpg"), items.map { it.displayName })
        val first = items[0]
        assertEquals(listOf(clip, 300L, 5_000L, 4096L), listOf(first.id, first.dateAdded, first.duration, first.sizeBytes))
        assertEquals(listOf(true, 640, null, "video/mp4"), listOf(first.isVideo, first.width, first.height, first.mimeType))
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "$clip"), first.uri)
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$old"), items[1].uri)
        assertEquals(listOf(false, 0L), listOf(items[1].isVideo, items[1].duration))
    }
}
