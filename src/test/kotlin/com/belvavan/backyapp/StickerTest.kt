/*
 * Checks that long-pressing a camera-roll photo, choosing Moments and tapping a charm shows that
 * charm as a toast. Before the activity starts, the hosts are up with media access granted, the
 * user is marked connected and one photo is inserted. No desktop connection is made.
 */
package com.belvavan.backyapp

import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J27: "Moments" in a camera item's sheet opens the charms; choosing one shows it. */
@RunWith(RobolectricTestRunner::class)
class StickerTest {
    private val hosts = StandIns()
    private val media = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            markConnectedOnce(context)
            TestMedia.insert(context, "photo.jpg", TestMedia.jpeg(4), 1_000L)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(media).around(compose)

    @Test
    fun choosingACharmShowsIt() {
        compose.onNodeWithText("Camera").performClick()
        // The grid fills asynchronously from MediaStore, so the test waits for the photo's cell
        // before touching it.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("photo.jpg")).fetchSemanticsNodes().isNotEmpty() }
        // A long press, not a tap, opens the item's sheet with Moments.
        compose.onNodeWithContentDescription("photo.jpg").performTouchInput { longClick() }
        compose.onNodeWithText("Moments").performClick()
        // The charm picker must be open before a charm is chosen.
        compose.onNodeWithText("Tap a charm").assertExists()
        compose.onNodeWithText("🐞").performClick()
        // Robolectric records shown toasts, so the latest toast's text must be the chosen charm.
        assertEquals("🐞", ShadowToast.getTextOfLatestToast())
    }
}
