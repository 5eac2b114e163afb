package com.belvavan.backyapp

import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J2: the Pictures tab's camera tile opens the camera roll, newest first; system back closes it. */
@RunWith(RobolectricTestRunner::class)
class CameraRollTest {
    private val hosts = StandIns()
    private val media = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            markConnectedOnce(context)
            TestMedia.insert(context, "old.jpg", TestMedia.jpeg(1), 1_000L)
            TestMedia.insert(context, "clip.mp4", ByteArray(2048), 3_000L, video = true)
            TestMedia.insert(context, "new.jpg", TestMedia.jpeg(2), 5_000L)
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(media).around(compose)

    @Test
    fun cameraTileListsTheRollNewestFirst() {
        compose.onNodeWithText("0 / 3 backed up").assertExists()
        compose.onNodeWithText("Camera").performClick()
        // The video's cell is known by its play badge ("Video"), the stills by their names.
        val cells = listOf("new.jpg", "Video", "old.jpg")
        compose.waitUntil(5_000) { cells.all { compose.onAllNodes(hasContentDescription(it)).fetchSemanticsNodes().isNotEmpty() } }
        // Grid order: row by row, left to right.
        assertEquals(cells, cells.sortedWith(compareBy({ bounds(it).top }, { bounds(it).left })))

        // System back leaves the album for the main screen, and the app stays open.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("Back").assertDoesNotExist()
        compose.onNodeWithText("0 / 3 backed up").assertExists()
        assertFalse(compose.activity.isFinishing)
    }

    private fun bounds(name: String) = compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().first().boundsInRoot
}
