package com.belvavan.backyapp

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.remote.BackyLanDns
import com.belvavan.backyapp.ui.GalleryViewModel
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Test helper for the backup jobs: links the app to the desktop stand-in (127.0.0.1:8765) the way
 * a typed-in IP ends, with backy.lan bound to it and the desktop made the current one.
 */
internal fun connectToStandIn(viewModel: GalleryViewModel) {
    BackyLanDns.setLanDesktopIp("127.0.0.1")
    viewModel._discoveredDesktop.value = DiscoveredServer.manual("127.0.0.1")
}

/** A phone that met its desktop before: the main screen opens on the Pictures tab, not on onboarding. */
internal fun markConnectedOnce(context: Context) {
    context.getSharedPreferences("backy_has_connected_once", Context.MODE_PRIVATE).edit().putBoolean("connected", true).commit()
}

/**
 * Waits up to [timeoutMs] of real time for [condition] while the main looper's clock moves on
 * (Robolectric holds it still, so delays on the main thread fire only this way).
 */
internal fun ComposeTestRule.waitRunning(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("Condition not met within $timeoutMs ms")
        Thread.sleep(20)
    }
}
