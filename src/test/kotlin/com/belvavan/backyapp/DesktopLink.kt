package com.belvavan.backyapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.connectManually
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The activity's view model, as MainActivity makes it. */
internal val AndroidComposeTestRule<*, MainActivity>.viewModel: GalleryViewModel
    get() = ViewModelProvider(activity, GalleryViewModel.Factory(activity))[GalleryViewModel::class.java]

/**
 * Test helper for the desktop jobs: links the app to the desktop stand-in (127.0.0.1:8765) by its
 * manual IP, as a user does, and when that ends onboarding goes through the main-screen tutorial
 * and closes the first-connection celebration that follows it.
 */
internal fun ComposeTestRule.connectToStandIn(viewModel: GalleryViewModel) {
    runBlocking { check(viewModel.connectManually("127.0.0.1")) }
    waitForIdle()
    goThroughTutorial()
    onAllNodesWithText("Let's go").fetchSemanticsNodes().firstOrNull()?.let { onNodeWithText("Let's go").performClick() }
}

/** Onboarding's end: goes through the main-screen tutorial (Next … Done) when it shows. */
internal fun ComposeTestRule.goThroughTutorial() {
    while (onAllNodesWithText("Next").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("Next").performClick()
    onAllNodesWithText("Done").fetchSemanticsNodes().firstOrNull()?.let { onNodeWithText("Done").performClick() }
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

/** Puts the phone on Wi-Fi with internet (Robolectric's default network is cellular). */
internal fun onWifi(context: Context) {
    val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}
