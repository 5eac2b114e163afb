package com.belvavan.backyapp

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.ui.SyncState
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
import stubs.desktop.sha256Hex

/** J4 (repair one item) and J18 (free up space) from the main screen's menu. */
@RunWith(RobolectricTestRunner::class)
class RepairAndFreeUpTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /** On the desktop's Wi-Fi, so no relay syncs before the test has put its desktop items. */
    private val hosts = StandIns(onWifi = true)
    /**
     * The map's insertion order gives the dates in TestMedia.insertAll: old.jpg gets 1000,
     * clip.mp4 2000 and new.jpg 3000. clip.mp4 goes in as a video because its name ends in .mp4.
     */
    private val files = linkedMapOf(
        "old.jpg" to TestMedia.jpeg(1),
        "clip.mp4" to ByteArray(3000) { it.toByte() },
        "new.jpg" to TestMedia.jpeg(2),
    )
    /**
     * Filled in media's before(), after the hosts are up and before the activity starts; it maps
     * each name to its MediaStore id.
     */
    private var ids = emptyMap<String, Long>()
    private lateinit var deleteRequests: MediaDeleteRequests
    /**
     * Runs between the hosts and the compose rule, so the recorder and rows exist before
     * MainActivity starts.
     */
    private val media = object : ExternalResource() {
        override fun before() {
            markConnectedOnce(context)
            deleteRequests = MediaDeleteRequests.install(context)
            ids = TestMedia.insertAll(context, files)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(media).around(compose)

    private val viewModel get() = compose.viewModel
    private val deviceId get() = DeviceIdManager.getOrCreateDeviceId(compose.activity)

    /** Connects once the desktop holds [names] (with [bytesOf] as their content) and they are recorded as backed up. */
    private fun connectWithBackedUp(vararg names: String, bytesOf: (String) -> ByteArray = files::getValue) {
        // Each copy goes under this device's id in the "default" folder with the phone item's
        // MediaStore id, so the app can pair the two; bytesOf lets a test store bytes that differ
        // from the phone's.
        names.forEach { hosts.desktop.putFile(deviceId, "default", it, bytesOf(it), mediaId = ids.getValue(it)) }
        compose.connectToStandIn(viewModel)
        compose.waitRunning(10_000) { viewModel.syncState.value == SyncState.Ready }
        // Waits for exact key equality, so new.jpg, never put on the desktop, must stay out of the
        // map.
        compose.waitRunning(5_000) { viewModel.backedUpFileMap.value.keys == names.map(ids::getValue).toSet() }
    }

    private fun openMenuItem(text: String) {
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun repairSendsThePhoneCopyAgainOverTheDesktopOne() {
        // The desktop's copy of old.jpg is damaged (other bytes).
        connectWithBackedUp("old.jpg") { TestMedia.jpeg(9) }
        fun copies() = hosts.desktop.items(deviceId).filter { it.mediaId == ids.getValue("old.jpg") }
        // single() also asserts that the desktop holds exactly one record for old.jpg before the
        // repair.
        val damaged = copies().single()

        openMenuItem("Repair…")
        compose.onNodeWithText("kind:filename").performTextInput("image:old.jpg")
        compose.onNodeWithText("Repair").performClick()

        // Done once a record for old.jpg carries the SHA-256 of the phone's bytes rather than of
        // jpeg(9).
        compose.waitRunning(10_000) { copies().any { it.sha256 == sha256Hex(files.getValue("old.jpg")) } }
        // Still one copy, the same record.
        val repaired = copies().single()
        // The repair must replace the content in place: same record id and filename, not a second
        // upload.
        assertEquals(damaged.id to damaged.filename, repaired.id to repaired.filename)
    }

    @Test
    fun freeUpSpaceAsksToDeleteExactlyTheBackedUpItems() {
        connectWithBackedUp("old.jpg", "clip.mp4")

        // The backup gauge's button (the menu holds the same entry).
        compose.onNodeWithText("Free up space").performClick()
        // Two, because only old.jpg and clip.mp4 were put on the desktop; new.jpg is on the phone
        // only.
        compose.onNodeWithText("Delete 2 backed-up", substring = true).assertExists()
        // Scoped to nodes inside a dialog so the click lands on the dialog's confirm button.
        compose.onNode(hasText("Free up") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()

        val backedUp = setOf(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${ids.getValue("old.jpg")}"),
            Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "${ids.getValue("clip.mp4")}"),
        )
        // One delete request holding both backed-up items, each under its own collection's URI
        // (image vs video); new.jpg must not be in it.
        assertEquals(backedUp, deleteRequests.requests.single().toSet())
        // The delete request reached the activity as an intent-sender launch, as the system's
        // confirmation expects.
        assertNotNull(shadowOf(compose.activity).lastIntentSenderRequest)
    }
}
