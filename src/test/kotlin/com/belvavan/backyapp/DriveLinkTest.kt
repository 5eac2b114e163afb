/*
 * Checks that a linked Google Drive keeps a desktop item visible and openable once the desktop is
 * gone. The rule chain starts the desktop and signaling hosts on Wi-Fi. It then starts a Drive
 * host and an agent joining it to the desktop, points the app at that Drive through a system
 * property, and stores one local photo before the activity launches. The test puts one backed-up
 * file on the desktop, mirrors its thumbnail and connects. It signs in by feeding back the
 * captured sign-in intent, then stops both hosts, so the thumbnail and the original must come
 * through Drive. It ends with a disconnect that must clear the Drive state.
 */
package com.belvavan.backyapp

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.FullresFetchState
import com.belvavan.backyapp.ui.SyncState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.drive.DesktopDriveAgent
import stubs.drive.DriveStandIn
import stubs.signin.ShadowGoogleSignIn

/** J23: album detail's cloud icon links Google Drive, which shows backed-up items while the desktop is away. */
@RunWith(RobolectricTestRunner::class)
class DriveLinkTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /** On the desktop's Wi-Fi, so no relay syncs before the test has put its desktop items. */
    private val hosts = StandIns(onWifi = true)
    private val drive = DriveStandIn()
    private val agent = DesktopDriveAgent(drive, hosts.desktop, BuildConfig.IS_DEV)
    private val driveHost = object : ExternalResource() {
        override fun before() {
            drive.start()
            // Set before the activity launches, because the chain runs this rule before compose.
            System.setProperty("backy.driveRootUrl", drive.rootUrl)
            agent.start()
            markConnectedOnce(context)
            TestMedia.insert(context, "kept.jpg", TestMedia.jpeg(1), 1_000L)
        }

        override fun after() {
            // Stops in reverse order of start. The property is cleared so later tests in the same
            // JVM are not sent to a stopped Drive host.
            agent.stop()
            drive.stop()
            System.clearProperty("backy.driveRootUrl")
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(driveHost).around(compose)

    private val viewModel get() = compose.viewModel

    @Test
    fun signInShowsDriveItemsWhileTheDesktopIsAwayAndSignOutEndsIt() {
        // A photo backed up earlier and since freed from the phone; the desktop mirrored its thumbnail.
        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
        val original = TestMedia.jpeg(3, 640, 480)
        val item = hosts.desktop.putFile(deviceId, "default", "beach.jpg", original, mediaId = 4242)
        // The mirrored thumbnail bytes are kept, so the app's Drive cache can later be compared
        // byte for byte.
        val thumb = agent.mirrorThumbnail(item).bytes
        compose.connectToStandIn(viewModel)
        // Waits for Ready so the gallery already holds the desktop's beach.jpg before Drive is
        // linked.
        compose.waitRunning(10_000) { viewModel.syncState.value == SyncState.Ready }

        compose.onNodeWithText("Camera").performClick()
        // Several nodes can carry this description, and the last one found is clicked.
        compose.onAllNodesWithContentDescription("Google Drive not connected").onLast().performClick()
        compose.onNodeWithText("Sign in with Google").performClick()
        // Robolectric records the sign-in activity instead of starting it. Returning RESULT_OK
        // with the shadow's result finishes sign-in as the default account.
        val signIn = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(signIn.intent, Activity.RESULT_OK, ShadowGoogleSignIn.signInResult(signIn.intent))
        // A count of 1 matches the single thumbnail mirrored above.
        compose.waitRunning(10_000) { viewModel.driveThumbnailCount.value == 1 }
        compose.onNodeWithText("Google Drive connected").assertExists()
        compose.onNodeWithText(ShadowGoogleSignIn.DEFAULT_EMAIL).assertExists()
        compose.onNodeWithText("1 thumbnails on Drive").assertExists()

        // The desktop goes away, and with it its relay: the health check drops it and the cell
        // shows Drive's thumbnail.
        hosts.desktop.stop()
        hosts.signaling.stop()
        // The first wait holds until the app has dropped the desktop. Only after that must the
        // thumbnail come from Drive.
        compose.waitRunning(30_000) { viewModel.discoveredDesktop.value == null }
        // The cache key joins folder and filename: "default" and "beach.jpg" give
        // "default/beach.jpg".
        compose.waitRunning(30_000) { viewModel.driveThumbnailCache.get("default/beach.jpg") != null }
        assertArrayEquals(thumb, viewModel.driveThumbnailCache.get("default/beach.jpg"))
        // The item stays listed as a remote entry even with the desktop gone.
        assertEquals(listOf("beach.jpg"), viewModel.galleryItems.value.filterIsInstance<GalleryItem.Remote>().map { it.filename })

        // Opening it asks the desktop through Drive for the original, which arrives.
        compose.onNodeWithContentDescription("beach.jpg").performClick()
        // The original can only arrive through Drive here, since both hosts are stopped.
        compose.waitRunning(30_000) { viewModel.getCachedFullres("beach.jpg") != null }
        assertArrayEquals(original, viewModel.getCachedFullres("beach.jpg"))
        assertEquals("beach.jpg" to FullresFetchState.Success(original), viewModel.fullresFetchState.value)

        // Goes back from the opened photo to the screen that shows the Drive status and
        // Disconnect.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForIdle()
        compose.onNodeWithText("Disconnect").performClick()
        compose.waitRunning(5_000) { viewModel.driveStatus.value == DriveStatus.NotConnected }
        compose.onNodeWithText("Google Drive not connected").assertExists()
        // After sign-out the count is null, not 0.
        assertEquals(null, viewModel.driveThumbnailCount.value)
        // No Disconnect button may remain once the link is gone.
        assertEquals(0, compose.onAllNodesWithText("Disconnect").fetchSemanticsNodes().size)
    }
}
