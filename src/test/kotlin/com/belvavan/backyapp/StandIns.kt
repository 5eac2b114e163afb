package com.belvavan.backyapp

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.BackyDatabase
import com.belvavan.backyapp.remote.BackyHttp
import com.belvavan.backyapp.remote.DesktopRemoteSession
import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.desktop.DesktopStandIn
import stubs.signaling.SignalingStandIn

/**
 * Test helper: starts the desktop stand-in on 127.0.0.1:8765 (the manual IP's port) and the
 * signaling/back-office stand-in, and points the app's URL settings at them. Put it outside the
 * compose rule so the hosts are up before the activity starts. Unless told otherwise it also grants
 * the media permissions, as the system does once the user has allowed them. [onWifi] puts the phone
 * on the desktop's Wi-Fi (Robolectric's default network is cellular, where the relay comes up at once).
 */
class StandIns(private val grantMediaAccess: Boolean = true, private val onWifi: Boolean = false) : ExternalResource() {
    val root: File = Files.createTempDirectory("desktop").toFile()
    /** Its /health matches the flavor under test (a dev build only trusts a dev desktop). */
    val desktop = DesktopStandIn(root).apply { backyDev = BuildConfig.IS_DEV }
    val signaling = SignalingStandIn(desktop)

    override fun before() {
        // Each test is a fresh install: the process's database of an earlier test is let go (not
        // closed, since that test's last calls may still read it).
        BackyDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // So is its remote session, bound to the earlier test's application and signaling server.
        DesktopRemoteSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        BackyHttp.relaySession = null
        desktop.start()
        signaling.start()
        System.setProperty("backy.officeUrl", signaling.officeBaseUrl)
        System.setProperty("backy.signalingWsUrl", signaling.wsUrl)
        System.setProperty("backy.signalingHttpUrl", signaling.httpsBaseUrl)
        if (onWifi) onWifi(ApplicationProvider.getApplicationContext<Application>())
        if (grantMediaAccess) {
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        }
    }

    override fun after() {
        // Calls still running (an upload, say) end here instead of reaching the next test's hosts,
        // and the shared HTTP client, which holds this test's application (its device id and
        // database), goes with it: the next test's application builds its own.
        runCatching { BackyHttp.client.dispatcher.cancelAll() }
        BackyHttp::class.java.getDeclaredField("httpClient").apply { isAccessible = true }.set(null, null)
        signaling.stop()
        desktop.stop()
        root.deleteRecursively()
    }
}
