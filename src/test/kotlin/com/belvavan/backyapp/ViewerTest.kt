package com.belvavan.backyapp

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.exifinterface.media.ExifInterface
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.ui.SyncState
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.media.MediaDeleteRequests

/**
 * Step 9 through the app: the viewer (J9), video (J10), share (J11), delete (J12) and item info
 * (J13), on the camera roll and on desktop items no longer on the phone (orphans).
 */
@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /** On the desktop's Wi-Fi, so no relay syncs before the test has put its desktop items. */
    private val hosts = StandIns(onWifi = true)
    private var oldId = 0L
    private val media = object : ExternalResource() {
        override fun before() {
            markConnectedOnce(context)
            TestMedia.insert(context, "new.jpg", TestMedia.jpeg(1), 5_000L)
            oldId = TestMedia.insert(context, "old.jpg", TestMedia.jpeg(2), 1_000L)
            TestMedia.insert(context, "exif.jpg", withExif(TestMedia.jpeg(3)), 500L)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(media).around(compose)

    private val viewModel get() = compose.viewModel
    private val device get() = DeviceIdManager.getOrCreateDeviceId(compose.activity)

    /** A JPEG whose EXIF names a camera and a place. */
    private fun withExif(jpeg: ByteArray): ByteArray {
        val file = File.createTempFile("exif", ".jpg").apply { writeBytes(jpeg) }
        ExifInterface(file.absolutePath).apply {
            setAttribute(ExifInterface.TAG_MAKE, "Acme")
            setAttribute(ExifInterface.TAG_MODEL, "Snap 9")
            setLatLong(32.08, 34.78)
            saveAttributes()
        }
        return file.readBytes().also { file.delete() }
    }

    /**
     * A clip the player can play under Robolectric, which has no decoders: 8 kHz 16-bit PCM in a
     * WAV container (the player finds the container by its content, whatever the file's name).
     */
    private fun pcmClip(seconds: Int): ByteArray {
        val samples = 8_000 * seconds
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            fun le32(v: Int) = writeInt(Integer.reverseBytes(v))
            fun le16(v: Int) = writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            writeBytes("RIFF"); le32(36 + samples * 2); writeBytes("WAVE")
            writeBytes("fmt "); le32(16); le16(1); le16(1); le32(8_000); le32(16_000); le16(2); le16(16)
            writeBytes("data"); le32(samples * 2)
            for (i in 0 until samples) le16((sin(i * 0.3) * 8_000).toInt())
        }
        return out.toByteArray()
    }

    private fun connectAndSync() {
        compose.connectToStandIn(viewModel)
        compose.waitRunning(TIMEOUT) { viewModel.syncState.value == SyncState.Ready }
    }

    private fun openCamera(vararg names: String) {
        compose.onNodeWithText("Camera").performClick()
        compose.waitRunning(TIMEOUT) { names.all { cells(it) > 0 } }
    }

    private fun cells(name: String) = compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().size

    /** The viewer's page showing [name]: the node of that name that fills the screen's width, if any. */
    private fun page(name: String): SemanticsNodeInteraction? {
        val width = compose.onRoot().fetchSemanticsNode().size.width
        val nodes = compose.onAllNodes(hasContentDescription(name))
        val index = nodes.fetchSemanticsNodes().indexOfFirst { it.size.width >= width * 0.9 }
        return if (index >= 0) nodes[index] else null
    }

    private fun openInViewer(name: String) {
        compose.onAllNodes(hasContentDescription(name)).onFirst().performClick()
        compose.waitUntil(TIMEOUT) { page(name) != null }
    }

    @Test
    fun openingAnItemShowsItAndSwipingShowsTheNext() {
        openCamera("new.jpg", "old.jpg")
        openInViewer("new.jpg")

        page("new.jpg")!!.performTouchInput { swipeLeft() }

        compose.waitUntil(TIMEOUT) { page("old.jpg") != null }
        // The viewer's Back (album detail's stays under it) closes it on the album.
        compose.onAllNodesWithContentDescription("Back").onLast().performClick()
        compose.waitUntil(TIMEOUT) { page("old.jpg") == null }
        compose.onAllNodesWithContentDescription("Back").assertCountEquals(1)
    }

    @Test
    fun aDesktopVideoPlaysFromTheDesktop() {
        val clip = pcmClip(20)
        hosts.desktop.putFile(device, "default", "clip.mp4", clip, durationMs = 20_000)
        connectAndSync()
        openCamera("clip.mp4")

        compose.onAllNodes(hasContentDescription("clip.mp4")).onFirst().performClick()

        // The player asks for the transcoded copy first and gets all of it, then plays it. Robolectric's
        // audio track counts each sample as played once written, so the clip runs to its end at once
        // (too fast to see "Pause") and the controls show where it ended: 0:20 of 0:20.
        compose.waitRunning(TIMEOUT) { (hosts.desktop.servedMediaBytes["videoproxy/clip.mp4"] ?: 0L) >= clip.size }
        compose.waitRunning(TIMEOUT) { compose.onAllNodesWithText("0:20").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun sharingADesktopItemSendsItsOriginal() {
        val original = TestMedia.jpeg(5, 320, 240)
        hosts.desktop.putFile(device, "default", "shared.jpg", original)
        connectAndSync()
        openCamera("shared.jpg")
        openInViewer("shared.jpg")

        compose.onAllNodesWithContentDescription("Share").onFirst().performClick()

        val app = shadowOf(context)
        compose.waitRunning(TIMEOUT) { app.peekNextStartedActivity() != null }
        val chooser = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertArrayEquals(original, context.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun deletingAnOrphanRemovesItFromTheDesktopAndTheGrid() {
        hosts.desktop.putFile(device, "default", "gone1.jpg", TestMedia.jpeg(6))
        hosts.desktop.putFile(device, "default", "gone2.jpg", TestMedia.jpeg(7))
        connectAndSync()
        openCamera("gone1.jpg", "gone2.jpg")

        // From the viewer, which closes once the desktop has deleted it.
        openInViewer("gone1.jpg")
        compose.onNodeWithContentDescription("Delete from Drive").performClick()
        compose.onNodeWithText("Yes").performClick()
        compose.waitRunning(TIMEOUT) { cells("gone1.jpg") == 0 }
        assertEquals(listOf("gone2.jpg"), hosts.desktop.items(device).map { it.filename })
    }

    @Test
    fun deletingACameraRollItemAsksTheSystemToTrashIt() {
        val requests = MediaDeleteRequests.install(context)
        openCamera("old.jpg")
        openInViewer("old.jpg")

        compose.onNodeWithContentDescription("Delete from device").performClick()
        compose.onNodeWithText("Yes").performClick()

        assertEquals(listOf(listOf(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$oldId"))), requests.trashRequests)
        assertNotNull(shadowOf(compose.activity).lastIntentSenderRequest)
    }

    @Test
    fun infoShowsTheCameraAndPlaceFromExif() {
        openCamera("exif.jpg")

        compose.onAllNodes(hasContentDescription("exif.jpg")).onFirst().performTouchInput { longClick() }
        compose.onNodeWithText("Info").performClick()

        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText("Camera: Acme Snap 9").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Location: 32.08000, 34.78000").assertExists()
        compose.onNodeWithText("Album: Camera").assertExists()
    }

    private companion object {
        const val TIMEOUT = 15_000L
    }
}
