/*
 * Checks that switching off the cleanup popup in Settings hides it on the main screen and keeps it
 * hidden after the activity is recreated. The rule chain starts the hosts on Wi-Fi, marks the user
 * as connected, inserts one photo and keeps its MediaStore id, then launches the activity. The
 * test puts the same bytes on the desktop under that id, so the photo counts as backed up and the
 * popup appears. It then toggles the setting and checks the screen after Back, after a recreate,
 * and in the stored preference.
 */
package com.belvavan.backyapp

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J24: a display preference changed in Settings shows on the main screen and is kept over a restart. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /** On the desktop's Wi-Fi, so no relay syncs before the test has put its desktop items. */
    private val hosts = StandIns(onWifi = true)
    private val photo = TestMedia.jpeg(3)
    /**
     * Set in media's before() from the insert, then used as the desktop copy's mediaId.
     */
    private var photoId = 0L
    private val media = object : ExternalResource() {
        override fun before() {
            markConnectedOnce(context)
            photoId = TestMedia.insert(context, "old.jpg", photo, 1_000L)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(media).around(compose)

    private val viewModel get() = compose.viewModel
    /**
     * Matches by substring, so any wording that contains this phrase counts as the popup.
     */
    private val cleanupPopup = hasText("on this phone is already backed up", substring = true)
    /**
     * Counts matches instead of asserting, so zero popups returns false instead of failing.
     */
    private fun popupShows() = compose.onAllNodes(cleanupPopup).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun turningTheCleanupPopupOffHidesItAndIsKeptOverARestart() {
        // The photo is on the desktop already: the main screen offers to free it up.
        hosts.desktop.putFile(DeviceIdManager.getOrCreateDeviceId(context), "default", "old.jpg", photo, mediaId = photoId)
        compose.connectToStandIn(viewModel)
        // The popup appears only once the app has matched the desktop copy to the phone photo.
        compose.waitRunning(10_000) { popupShows() }

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        // Scrolled into view first, since the entry may sit below the visible part of the Settings
        // list.
        compose.onNodeWithText("Cleanup popup").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForIdle()
        assertFalse(popupShows())

        // Recreating keeps the same application and its shared preferences, so only stored state
        // can carry the setting over.
        compose.activityRule.scenario.recreate()
        // Waits until the main screen is drawn again, so the popup's absence below isn't just an
        // empty screen.
        compose.waitRunning(2_000) { compose.onAllNodes(hasText("Pictures")).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(popupShows())
        // The default is true, so reading false proves the choice was written to storage.
        assertFalse(context.getSharedPreferences("backy_ui", Context.MODE_PRIVATE).getBoolean("show_cleanup_popup", true))
    }
}
