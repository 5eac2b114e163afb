/*
 * Inserts a JPEG, a second image in a "Screenshots" bucket and a five-second video into
 * Robolectric's MediaStore through TestMedia. It then reads the first emission of LocalGallery's
 * camera album flow, keyed by display name.
 */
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
    fun cameraRollHoldsOnlyTheCameraBucketEachItemUnderItsOwnCollection() {
        val photo = TestMedia.insert(context, "old.jpg", TestMedia.jpeg(1), 100L)
        // Its bucket differs from the one the other two items get, so the expected set leaves it
        // out.
        TestMedia.insert(context, "shot.png", TestMedia.jpeg(2), 200L, bucket = "Screenshots")
        val clip = TestMedia.insert(context, "clip.mp4", ByteArray(4096), 300L, video = true) {
            put(MediaStore.Video.VideoColumns.DURATION, 5_000L)
        }

        // associateBy keeps one item per display name, and the three names here are distinct.
        val items = runBlocking { LocalGallery(context).getCameraAlbumPhotos().first() }.associateBy { it.displayName }

        assertEquals(setOf("clip.mp4", "old.jpg"), items.keys)
        val video = items.getValue("clip.mp4")
        // A video is expected under the video collection URI with its id appended and its DURATION
        // value; the still image below gets the images URI and a duration of 0.
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "$clip") to 5_000L, video.uri to video.duration)
        val still = items.getValue("old.jpg")
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$photo") to 0L, still.uri to still.duration)
    }
}
