package com.belvavan.backyapp

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J16: the Search tab's landing, its text search against the desktop and its "Videos" filter. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val hosts = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each read fetches the application of the running test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * A photo and a video in the camera roll, three pictures backed up on the desktop; the user
     * has connected before (no onboarding).
     */
    private val media = object : ExternalResource() {
        override fun before() {
            val device = DeviceIdManager.getOrCreateDeviceId(context)
            // Seeds 1, 2 and 3 give each desktop picture different bytes.
            listOf("beach_1.jpg", "beach_2.jpg", "city.jpg").forEachIndexed { i, name ->
                hosts.desktop.putFile(device, "default", name, TestMedia.jpeg(i + 1))
            }
            TestMedia.insert(context, "IMG_1.jpg", TestMedia.jpeg(1), 1_700_000_000)
            TestMedia.insert(context, "VID_1.mp4", ByteArray(4096) { it.toByte() }, 1_700_000_100, video = true)
            // Writing this flag directly skips onboarding; commit() is synchronous, so the flag is
            // stored before the activity reads it.
            context.getSharedPreferences("backy_has_connected_once", Context.MODE_PRIVATE)
                .edit().putBoolean("connected", true).commit()
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(media).around(compose)

    private val viewModel get() = compose.viewModel

    private fun connect() = compose.connectToStandIn(viewModel)

    @Test
    fun aTextSearchShowsTheMatchesAndA503ShowsSearchUnavailable() {
        connect()
        compose.onNodeWithText("Search").performClick()
        // onNode requires exactly one match, so this also asserts that a single text field is on
        // screen.
        val bar = compose.onNode(hasSetTextAction())
        bar.performTextInput("beach")
        bar.performImeAction()
        // Results arrive asynchronously from the desktop, so the test waits for a non-empty list
        // before comparing.
        compose.waitUntil(10_000) { viewModel.searchResults.value.isNotEmpty() }
        // "beach" matches two of the three desktop names; city.jpg must not appear.
        assertEquals(setOf("beach_1.jpg", "beach_2.jpg"), viewModel.searchResults.value.map { it.displayName }.toSet())

        hosts.desktop.searchAvailable = false
        // Replaces "beach" rather than appending to it.
        bar.performTextReplacement("city")
        bar.performImeAction()
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Search is not available on the desktop").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun videosKeepsOnlyTheVideos() {
        // Waits until both inserted items are loaded, since the filter can only work on items
        // already read from MediaStore.
        compose.waitUntil(10_000) { viewModel.mediaItems.value.size == 2 }
        compose.onNodeWithText("Search").performClick()
        compose.onNodeWithText("Videos").performClick()
        compose.waitForIdle()
        // Only the .mp4 item remains; IMG_1.jpg is filtered out.
        assertEquals(listOf("VID_1.mp4"), viewModel.searchResults.value.map { it.displayName })
        // The results replace the landing.
        compose.onNodeWithText("Screenshots").assertDoesNotExist()
    }
}
