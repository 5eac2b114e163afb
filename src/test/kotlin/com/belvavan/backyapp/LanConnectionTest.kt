package com.belvavan.backyapp

import android.app.Application
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.ui.ConnectionUiPhase
import java.net.InetAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J20 (connect to the desktop on the LAN) and J22 (recover when the desktop drops this phone). */
@RunWith(RobolectricTestRunner::class)
class LanConnectionTest {
    private val hosts = StandIns(onWifi = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(compose)

    private val viewModel get() = compose.viewModel
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    /** Gives the desktop's address as a user does: menu, Settings, the IP, Connect. */
    private fun typeDesktopIp(ip: String) {
        // Off the onboarding page, where the menu is off.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(ip)
        compose.onNodeWithText("Connect").performClick()
    }

    @Test
    fun pullingThePagesDownAsksTheDesktopForItsFiguresAgain() {
        connect()
        compose.waitUntil(5_000) { viewModel.diskSpace.value != null }
        assertEquals(0, viewModel.diskSpace.value!!.photoCount)
        hosts.desktop.putFile(DeviceIdManager.getOrCreateDeviceId(context), "default", "new.jpg", TestMedia.jpeg(1))
        compose.onNodeWithText("Camera").performTouchInput { swipeDown(startY = centerY, endY = centerY + 400f) }
        idleUntil(10_000) { viewModel.diskSpace.value?.photoCount == 1 }
        idleUntil(5_000) { !viewModel.isRefreshingDisk.value }
    }

    /** Lets [seconds] pass on the app's clock (the health check runs every 10 s). */
    private fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Waits for [condition], letting the app's main thread run meanwhile. */
    private fun idleUntil(timeoutMillis: Long, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) { compose.waitForIdle(); condition() }

    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun connect() = compose.connectToStandIn(viewModel)

    @Test
    fun manualIpShowsTheDesktopConnectedWithItsDiskFigures() {
        typeDesktopIp("127.0.0.1")
        compose.waitUntil(10_000) { hasText("PC storage") }
        val desktop = viewModel.discoveredDesktop.value!!
        assertEquals("127.0.0.1" to 8765, desktop.host to desktop.port)
        compose.onNodeWithContentDescription("LAN").assertExists()
        assertTrue(viewModel.diskSpace.value!!.total > 0)
        compose.onNodeWithText("free of", substring = true).assertExists()
        // Settings closed; after the tutorial the first connection is celebrated.
        compose.onNodeWithText("Connect").assertDoesNotExist()
        compose.goThroughTutorial()
        compose.onNodeWithText("Let's go").performClick()
        compose.onNodeWithText("Let's go").assertDoesNotExist()
    }

    @Test
    fun aServiceFoundByDiscoveryIsProbedAndUsed() {
        // The run plays the network's part: mDNS reports the stand-in desktop, then resolves it.
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        compose.waitUntil { !nsd.getDiscoveryListeners("_backy._tcp").isNullOrEmpty() }
        val service = NsdServiceInfo().apply {
            serviceName = "Backy on the PC"
            serviceType = "_backy._tcp."
        }
        nsd.getDiscoveryListeners("_backy._tcp")!!.forEach { it.onServiceFound(service) }
        compose.waitUntil { !nsd.getResolveListeners(service).isNullOrEmpty() }
        val resolved = NsdServiceInfo().apply {
            serviceName = service.serviceName
            serviceType = service.serviceType
            host = InetAddress.getByName("127.0.0.1")
            port = 8765
        }
        nsd.getResolveListeners(service)!!.forEach { it.onServiceResolved(resolved) }
        idleUntil(10_000) { viewModel.discoveredDesktop.value != null }
        val desktop = viewModel.discoveredDesktop.value!!
        assertEquals("Backy on the PC", desktop.name)
        // Its GET /health was merged in.
        assertEquals(hosts.desktop.signalingDeviceId, desktop.signalingDeviceId)
        assertTrue(viewModel.hasConnectedOnce.value)
        compose.waitForIdle()
        compose.onNodeWithContentDescription("LAN").assertExists()
    }

    @Test
    fun aTrusted410OffersRestoreOrReRegistration() {
        connect()
        val oldId = DeviceIdManager.getOrCreateDeviceId(context)
        // The health check's next probe meets the 410. It is woken, not waited for: after Restore
        // its loop may still be probing, and would start its 10 s wait only after the clock moved.
        fun dropped() {
            hosts.desktop.dropDevice(oldId)
            viewModel.healthWake.trySend(Unit)
            compose.waitUntil(5_000) { hasText("Register as new device") }
            assertTrue(viewModel.deviceWasDropped.value)
        }
        // Restore: the desktop takes this phone's id back.
        dropped()
        compose.onNodeWithText("Restore").performClick()
        idleUntil(5_000) { !viewModel.deviceWasDropped.value }
        assertEquals(oldId, DeviceIdManager.getOrCreateDeviceId(context))
        assertFalse(hosts.desktop.isDropped(oldId))
        compose.onNodeWithText("Restore").assertDoesNotExist()

        // Registering as a new device gives a new id.
        dropped()
        val lateAnswer = hosts.desktop.holdDroppedAnswers()
        viewModel.healthWake.trySend(Unit)
        idleUntil(5_000) { lateAnswer.hasQueuedThreads() }
        compose.onNodeWithText("Register as new device").performClick()
        idleUntil(5_000) { !viewModel.deviceWasDropped.value }
        val newId = DeviceIdManager.getOrCreateDeviceId(context)
        assertNotEquals(oldId, newId)
        compose.onNodeWithText("Register as new device").assertDoesNotExist()
        // The old id's probe gets its 410 only now: the new id stays.
        lateAnswer.release(9)
        idleUntil(5_000) { viewModel.discoveredDesktop.value == null || viewModel.deviceWasDropped.value }
        assertFalse(viewModel.deviceWasDropped.value)
    }

    @Test
    fun anUntrusted410IsIgnored() {
        // A 410 naming another desktop, then one whose dev flag is not this build's.
        for ((desktopId, dev) in listOf("another-desktop" to null, null to (!BuildConfig.IS_DEV).toString())) {
            hosts.desktop.droppedDesktopIdHeader = desktopId
            hosts.desktop.droppedDevHeader = dev
            DeviceIdManager.regenerate(context)
            connect()
            hosts.desktop.dropDevice(DeviceIdManager.getOrCreateDeviceId(context))
            // Only a failed probe: the LAN desktop is let go, the phone is not marked dropped.
            passTime(10)
            idleUntil(5_000) { viewModel.discoveredDesktop.value == null }
            assertFalse(viewModel.deviceWasDropped.value)
            assertFalse(hasText("Register as new device"))
        }
    }

    @Test
    fun aManualIpWithNothingListeningShowsTheDesktopUnreachable() {
        hosts.desktop.stop()
        assertEquals(ConnectionUiPhase.SearchingLan, viewModel.connectionUiPhase.value)
        typeDesktopIp("127.0.0.1")
        idleUntil(10_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Cannot reach 127.0.0.1:8765 - check IP and firewall", ShadowToast.getTextOfLatestToast())
        assertNull(viewModel.discoveredDesktop.value)
        compose.onNodeWithText("offline").assertExists()
        // Settings stay open with the address kept.
        compose.onNodeWithText("127.0.0.1").assertExists()
    }
}
