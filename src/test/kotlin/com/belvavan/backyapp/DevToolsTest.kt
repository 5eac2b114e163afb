/*
 * Drives the developer tools through the running app, and every test is skipped unless
 * BuildConfig.IS_DEV is true. The rule chain starts the test hosts, then stores one local photo
 * and the connected-once flag, and only then launches MainActivity. The test connects and checks
 * the Network screen. It then runs the relay byte echo on the stored photo's bytes, and a
 * pull-to-refresh fills the connection debug log. Waits use waitRunning so that delayed
 * main-thread work can run.
 */
package com.belvavan.backyapp

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.debug.NetworkLogCollector
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J26: the developer tools of the dev flavor. BuildConfig.IS_DEV is fixed at build time, so this
 * runs under `mvn -Pdev` (the dev flavor) and is skipped in the prod build, whose menu has no tools.
 */
@RunWith(RobolectricTestRunner::class)
class DevToolsTest {
    private val hosts = StandIns()
    /**
     * Kept as a field so the expected relay status text can be built from the same byte count that
     * went into the media store.
     */
    private val photo = TestMedia.jpeg(5)
    private val media = object : ExternalResource() {
        // Runs after the hosts are up and before the activity starts, so the app launches as a
        // phone that has connected before and has one local photo.
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            markConnectedOnce(context)
            TestMedia.insert(context, "photo.jpg", photo, 1_000L)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(media).around(compose)

    private val viewModel get() = compose.viewModel
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Before
    fun devFlavorOnly() = assumeTrue("dev flavor only (mvn -Pdev)", BuildConfig.IS_DEV)

    @Test
    fun networkScreenListsTheAppsCallsAndTheRelayBytesComeBackTheSame() {
        // Cleared so the Network screen lists only this test's calls, and the 8765/health entry
        // must come from this connection.
        NetworkLogCollector.clear()
        compose.connectToStandIn(viewModel)

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Network").performScrollTo().performClick()
        compose.waitRunning(5_000) { shows("8765/health") }
        compose.onNodeWithContentDescription("Back").performClick()

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Relay bytes test").performScrollTo().performClick()
        compose.waitRunning(10_000) { shows("identical") }
        // For a photo of N bytes the line must read "N B sent, N B back, identical", so both
        // counts must equal the stored size.
        compose.onNodeWithText("Relay bytes test: ${photo.size} B sent, ${photo.size} B back, identical").assertExists()
        compose.onNodeWithContentDescription("Echoed picture").assertExists()
        compose.onNodeWithText("Close").performClick()

        // A pull-to-refresh of the main screen writes the connection debug log.
        compose.onNodeWithText("Camera").performTouchInput { swipeDown(startY = centerY, endY = centerY + 400f) }
        // The refresh runs on the main looper's clock, so this waits with that clock moving until
        // the view model's log is non-empty.
        compose.waitRunning(15_000) { viewModel.devConnectionLog.value.isNotEmpty() }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Connection debug").performScrollTo().performClick()
        compose.onNodeWithText("Trying LAN", substring = true).assertExists()
    }
}
