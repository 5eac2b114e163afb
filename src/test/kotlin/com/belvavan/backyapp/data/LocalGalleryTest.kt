package com.belvavan.backyapp.data

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.TestMedia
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

    @Test
    fun cameraRollListsCameraImagesAndVideosNewestFirst() {
        val old = TestMedia.insert(context, "old.jpg", TestMedia.jpeg(1), 100L)
        TestMedia.insert(context, "shot.png", TestMedia.jpeg(2), 200L, bucket = "Screenshots")
        val clip = TestMedia.insert(context, "clip.mp4", ByteArray(4096), 300L, video = true) {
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
