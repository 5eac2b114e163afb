package com.belvavan.backyapp

import android.app.Application
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.ui.SyncState
import com.belvavan.backyapp.ui.loadMedia
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.desktop.sha256Hex

/** J3: the backup gauge's play button backs the camera roll up to the desktop. */
@RunWith(RobolectricTestRunner::class)
class BatchBackupTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /** On the desktop's Wi-Fi, so no relay syncs before the test has put its desktop items. */
    private val hosts = StandIns(onWifi = true)
    /**
     * The map keeps insertion order. The clip's byte i is i truncated to a byte, so the content is
     * 3000 bytes that repeat every 256.
     */
    private val files = linkedMapOf(
        "old.jpg" to TestMedia.jpeg(1),
        "clip.mp4" to ByteArray(3000) { it.toByte() },
        "new.jpg" to TestMedia.jpeg(2),
    )
    /**
     * Maps each filename to the MediaStore id returned by TestMedia.insertAll. It is filled in
     * media.before, before the activity is created.
     */
    private var ids = emptyMap<String, Long>()
    private val media = object : ExternalResource() {
        override fun before() {
            markConnectedOnce(context)
            ids = TestMedia.insertAll(context, files)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rules start first and finish last: hosts, then media, then compose.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(media).around(compose)

    private val viewModel get() = compose.viewModel
    /**
     * This is a getter because the device id needs the activity, which exists only after the
     * compose rule has started.
     */
    private val deviceId get() = DeviceIdManager.getOrCreateDeviceId(compose.activity)

    private fun connectAndSync() {
        compose.connectToStandIn(viewModel)
        compose.waitRunning(10_000) { viewModel.syncState.value == SyncState.Ready }
    }

    @Test
    fun playUploadsEachItemOnceAndSkipsWhatTheDesktopHas() {
        // The desktop gets old.jpg under its real media id, so after syncing the app counts it as
        // backed up before play is pressed.
        hosts.desktop.putFile(deviceId, "default", "old.jpg", files.getValue("old.jpg"), mediaId = ids.getValue("old.jpg"))
        connectAndSync()
        compose.waitRunning(5_000) { viewModel.backedUpFileMap.value.keys == setOf(ids.getValue("old.jpg")) }

        compose.onNodeWithContentDescription("Start backup").performClick()

        compose.waitRunning(20_000) { viewModel.backedUpFileMap.value.keys == ids.values.toSet() }
        val stored = hosts.desktop.items(deviceId, "default")
        assertEquals(files.keys.sorted(), stored.map { it.filename }.sorted())
        // Each stored item's sha256 must equal the hash of the bytes that were inserted under that
        // filename.
        stored.forEach { assertEquals(it.filename, sha256Hex(files.getValue(it.filename)), it.sha256) }
        assertEquals(ids.values.toSet(), stored.map { it.mediaId }.toSet())
        compose.onNodeWithText("Backed up 3 of 3").assertExists()
    }

    @Test
    fun anUploadTheDesktopRejectsIsRecordedAsFailed() {
        // The phone hashes one version of bad.jpg and then sends another: the desktop refuses it.
        val bad = TestMedia.insert(context, "bad.jpg", TestMedia.jpeg(7), 500L)
        // The second version differs only in its middle byte, which is raised by one. For a
        // 100-byte JPEG that is index 50.
        val versions = listOf(TestMedia.jpeg(7), TestMedia.jpeg(7).also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() })
        val reads = AtomicInteger()
        // reads.getAndIncrement() % 2 alternates between the versions: reads 0, 2, 4… return the
        // original and reads 1, 3, 5… return the changed one.
        shadowOf(context.contentResolver).registerInputStreamSupplier(
            Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$bad"),
            Supplier { ByteArrayInputStream(versions[reads.getAndIncrement() % 2]) },
        )
        // bad.jpg was inserted after the activity launched, so the media list has to be reloaded
        // to include it.
        viewModel.loadMedia()
        connectAndSync()

        compose.onNodeWithContentDescription("Start backup").performClick()

        // ids does not contain bad.jpg, so this waits only for the three files from the rule.
        compose.waitRunning(20_000) { viewModel.backedUpFileMap.value.keys == ids.values.toSet() }
        compose.waitRunning(5_000) { bad in viewModel.failedBackups.value }
        assertFalse(bad in viewModel.backedUpFileMap.value)
        assertEquals(files.keys.sorted(), hosts.desktop.items(deviceId).map { it.filename }.sorted())
    }

    @Test
    fun goingOfflinePausesTheBatchUntilTheDesktopIsBack() {
        connectAndSync()
        compose.onNodeWithContentDescription("Start backup").performClick()
        compose.waitRunning(10_000) { hosts.desktop.items(deviceId).isNotEmpty() }

        // The desktop is gone from the LAN and from the relay alike; the health check lets it go.
        hosts.signaling.desktopOnline = false
        hosts.desktop.stop()
        // The health check may take up to 30 seconds to drop a desktop that stopped answering.
        compose.waitRunning(30_000) { viewModel.discoveredDesktop.value == null }
        compose.waitRunning(5_000) { !viewModel.batchBackupRunning.value }
        assertTrue(hosts.desktop.items(deviceId).size < files.size)

        // The play preference stays: the batch goes on by itself once the desktop is found again.
        hosts.desktop.start()
        hosts.signaling.desktopOnline = true
        // Play is not pressed again; the batch must resume from the kept play preference alone.
        compose.connectToStandIn(viewModel)
        compose.waitRunning(20_000) { viewModel.backedUpFileMap.value.keys == ids.values.toSet() }
        assertEquals(files.size, hosts.desktop.items(deviceId).size)
    }
}
