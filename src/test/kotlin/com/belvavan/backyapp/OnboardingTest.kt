package com.belvavan.backyapp

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.remote.BackyTunnelConstants
import com.belvavan.backyapp.ui.connectManually
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J25: onboarding's actions; its end shows the tutorial, then the celebration, each once. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val hosts = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(compose)

    private val viewModel get() = compose.viewModel
    /**
     * Counts matching nodes instead of asserting, so an absence check does not fail.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun onboardingEndsInTheTutorialThenTheCelebrationOnce() {
        compose.onNodeWithText("Email me the install link").performClick()
        // The email goes out as an intent; Robolectric records it instead of opening a mail app.
        val email = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains(BackyTunnelConstants.WEBSITE_DOWNLOAD_URL))
        compose.onNodeWithText("Show code").performClick()
        // The code the dialog shows is this device's id.
        compose.onNodeWithText(DeviceIdManager.getOrCreateDeviceId(context)).assertExists()
        compose.onNodeWithText("OK").performClick()

        runBlocking { check(viewModel.connectManually("127.0.0.1")) }
        compose.waitForIdle()
        // For steps 1 through 5, each shows its counter and a Next button, and the celebration
        // must not appear yet.
        for (step in 1..5) {
            compose.onNodeWithText("$step of 6").assertExists()
            assertTrue(!shows("Let's go"))
            compose.onNodeWithText("Next").performClick()
        }
        // The last step spotlights the menu's Free up space, with the menu open.
        compose.onNodeWithText("6 of 6").assertExists()
        compose.onNodeWithText("Free up space").assertExists()
        // Done ends the tutorial; only then is the celebration's button shown.
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithText("Let's go").performClick()
        compose.waitForIdle()
        assertTrue(!shows("Let's go") && !shows("Free up space"))

        // Recreating the activity checks that both screens are remembered as seen, not merely
        // hidden for this instance.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertTrue(!shows("Let's go") && !shows("Next") && !shows("Done"))
    }

    @Test
    fun swipingPastOnboardingShowsTheFeed() {
        // The first page after onboarding's is the feed (no tab bar shows over onboarding).
        compose.onRoot().performTouchInput { swipeLeft() }
        // The feed's empty state shows only when the swipe has moved past onboarding.
        compose.waitUntil(5_000) { shows("No memory feed yet") }
    }
}
