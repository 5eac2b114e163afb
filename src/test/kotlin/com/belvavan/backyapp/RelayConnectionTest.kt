package com.belvavan.backyapp

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.remote.BackyHttp
import com.belvavan.backyapp.ui.SyncState
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * J21 through the app: with no desktop found on the LAN the app reaches the desktop stand-in
 * through the signaling stand-in's relay, until the user gives the desktop's LAN address. The
 * application starts lazily, after the stand-ins are up, so its process-start back-office
 * registration reaches the stand-in too. The desktop already keeps a picture this phone no longer has.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RelayConnectionTest {
    private val hosts = StandIns()
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val media = object : ExternalResource() {
        override fun before() {
            markConnectedOnce(context)
            TestMedia.insert(context, "new.jpg", TestMedia.jpeg(3), 1_000L)
            hosts.desktop.putFile(device, "default", "only-on-pc.jpg", TestMedia.jpeg(4))
        }
    }
    /** Tests named "onWifi…" run on Wi-Fi, where WebRTC is tried first (Robolectric's default network is cellular). */
    private val network = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                if (description.methodName.startsWith("onWifi")) {
                    onWifi(context)
                }
                base.evaluate()
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(media).around(network).around(compose)

    private val viewModel get() = compose.viewModel
    private val device get() = DeviceIdManager.getOrCreateDeviceId(context)

    private fun waitForTheRelay() =
        compose.waitRunning(30_000) { viewModel.discoveredDesktop.value?.host == "backy.tunnel" }

    @Test
    fun withNoLanDesktopPagesThumbnailsAndUploadsGoThroughTheRelay() {
        hosts.desktop.putFile(device, "Trip", "t1.jpg", TestMedia.jpeg(1))
        hosts.desktop.putFile(device, "Trip", "t2.jpg", TestMedia.jpeg(2))

        // The remote fallback registers with the signaling server and publishes the tunnel desktop.
        waitForTheRelay()
        assertEquals(DesktopLinkKind.WebSocketRelay, viewModel.discoveredDesktop.value!!.linkKind)
        assertTrue(viewModel.signalingSession.signalingDeviceId() in hosts.signaling.registeredIds())
        assertTrue(viewModel.signalingSession.relayEchoPing(8_000L))

        // The camera roll's photo is uploaded through the relay.
        compose.onNodeWithContentDescription("Start backup").performClick()
        compose.waitRunning(20_000) { hosts.desktop.items(device, "default").any { it.filename == "new.jpg" } }

        // A desktop album's page, then one of its thumbnails, through the relay.
        compose.onNodeWithText("Albums").performClick()
        compose.waitRunning(15_000) { compose.onAllNodesWithText("Trip").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Trip").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitRunning(15_000) { viewModel.folderGalleryItems.value["Trip"]?.size == 2 }
        val item = viewModel.folderGalleryItems.value.getValue("Trip").first() as GalleryItem.Remote
        assertTrue(item.thumbnailUrl.startsWith("http://backy.tunnel:8765/"))
        BackyHttp.client.newCall(Request.Builder().url(item.thumbnailUrl).build()).execute().use { response ->
            assertEquals(200, response.code)
            val bytes = response.body!!.bytes()
            assertTrue(bytes.size >= 256 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
        }

        // The back-office knows this phone under its signaling id (registered at process start and
        // again as the app comes to the foreground).
        compose.waitRunning(5_000) { hosts.signaling.mobileRegistrations().isNotEmpty() }
        assertEquals(listOf(viewModel.signalingSession.signalingDeviceId()), hosts.signaling.mobileRegistrations().map { it["name"] }.distinct())
    }

    @Test
    fun theLanDesktopTakesOverFromTheRelayAndTheCameraRollHasTheDesktopsItems() {
        waitForTheRelay()
        compose.connectToStandIn(viewModel)
        compose.waitRunning(10_000) { viewModel.syncState.value == SyncState.Ready && BackyHttp.relaySession == null }
        compose.waitRunning(5_000) { viewModel.galleryItems.value.any { it.displayName == "only-on-pc.jpg" } }
    }

    @Test
    fun aBackupCaughtOnAQuietRelayGoesOnOverTheLan() {
        waitForTheRelay()
        // The relay goes quiet: what the phone sends the desktop through it is lost.
        hosts.signaling.desktopOnline = false
        compose.onNodeWithContentDescription("Start backup").performClick()
        compose.waitRunning(5_000) { viewModel.batchBackupRunning.value }
        // The LAN desktop takes over: the upload caught on the relay fails at once (not after the
        // relay's own 20 s wait for an answer) and the batch goes on over the LAN.
        compose.connectToStandIn(viewModel)
        compose.waitRunning(10_000) { hosts.desktop.items(device, "default").any { it.filename == "new.jpg" } }
    }

    @Test
    fun aSignalingServerThatCannotBeReachedIsReportedAtOnce() {
        hosts.signaling.stop()
        val result = viewModel.signalingSession.connectSignalingOnly(timeoutSec = 20, forceReconnect = true)
        assertFalse(result.ok)
        assertTrue(result.message, result.message.startsWith("WebSocket: ConnectException"))
    }

    @Test
    fun onWifiADesktopTheSignalingServerDoesNotListShowsOfflineUntilItIsBack() {
        hosts.signaling.desktopOnline = false
        compose.waitRunning(30_000) { compose.onAllNodesWithText("Your Backy desktop is offline.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(null, viewModel.discoveredDesktop.value)
        assertEquals(null, BackyHttp.relaySession)

        hosts.signaling.desktopOnline = true
        waitForTheRelay()
        compose.onNodeWithText("Your Backy desktop is offline.").assertDoesNotExist()
        // WebRTC found no peer connection here, so the relay runs over the signaling WebSocket.
        assertEquals(DesktopLinkKind.WebSocketRelay, viewModel.discoveredDesktop.value!!.linkKind)
    }
}
