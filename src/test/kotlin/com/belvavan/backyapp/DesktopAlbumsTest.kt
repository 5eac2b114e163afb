package com.belvavan.backyapp

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.ui.GalleryViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Step 8 through the app: desktop albums (J5), the feed (J6), memory folders (J7), favorites (J8),
 * album covers (J14) and jump to album (J15), on data each test puts into the desktop stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DesktopAlbumsTest {
    private val hosts = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(compose)

    private val viewModel get() = compose.viewModel
    private val device get() = DeviceIdManager.getOrCreateDeviceId(compose.activity)

    /** Puts [count] photos into a desktop album, one a day back from [newest] (unix seconds). */
    private fun putAlbum(folder: String, prefix: String, count: Int, newest: Long = NEWEST) =
        (1..count).map { i ->
            hosts.desktop.putFile(device, folder, "$prefix$i.jpg", TestMedia.jpeg(i), originalDateAdded = newest - (i - 1) * DAY)
        }

    /** POSTs a memory-folder action to the stand-in as the desktop's own UI would; returns the reply. */
    private fun memoryFolderAction(body: JSONObject): JSONObject {
        val request = Request.Builder().url("${hosts.desktop.baseUrl}/memory_folders")
            .header("X-Backy-Device-Id", device)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    private fun connect() = compose.connectToStandIn(viewModel)

    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(TIMEOUT) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForDescription(description: String) = compose.waitUntil(TIMEOUT) {
        compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun albumsAndFoldersListWithTheirCountsAndOpenPageByPage() {
        putAlbum("Trip", "t", 3)
        putAlbum("Beach", "b", GalleryViewModel.PAGE_SIZE + 5)
        val folder = memoryFolderAction(JSONObject().put("action", "create").put("title", "Holidays")).getString("id")
        memoryFolderAction(JSONObject().put("action", "add_album").put("folderId", folder).put("albumName", "Trip"))
        connect()

        compose.onNodeWithText("Albums").performClick()
        // The folder holds Trip (its tile names it); Beach stands alone at the root.
        waitForText("Holidays")
        waitForText("3 photos")
        // The Albums grid is the last list on screen.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Beach"))
        compose.onNodeWithText("${GalleryViewModel.PAGE_SIZE + 5} items").assertExists()

        // An album opens on its first page (newest first); the next page comes as the grid
        // reaches its end.
        val last = GalleryViewModel.PAGE_SIZE + 5
        // (Its tile may sit under the bottom bar, so the click goes to the tile itself.)
        compose.onNodeWithText("Beach").performSemanticsAction(SemanticsActions.OnClick)
        waitForDescription("b1.jpg")
        // The first page is whole (on a fast run the grid may already have asked for the next one).
        assertTrue(viewModel.folderGalleryItems.value["Beach"]!!.size in GalleryViewModel.PAGE_SIZE..last)
        // The album grid is the last list on screen (the main screen stays under it); its first
        // cell is the album's header.
        val grid = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        grid.performScrollToIndex(GalleryViewModel.PAGE_SIZE)
        compose.waitUntil(TIMEOUT) { viewModel.folderGalleryItems.value["Beach"]?.size == last }
        grid.performScrollToIndex(last)
        waitForDescription("b$last.jpg")

        // A folder shows its albums' photos inline.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Holidays").performClick()
        waitForText("Albums / Holidays", substring = true)
        compose.waitUntil(TIMEOUT) { viewModel.folderGalleryItems.value["Trip"]?.size == 3 }
        // System back goes up one folder.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Albums / Holidays", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Holidays").assertExists()
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun theFeedGroupsItemsByDayNewestFirst() {
        putAlbum("Trip", "t", 2)
        hosts.desktop.putFile(device, "Beach", "b1.jpg", TestMedia.jpeg(9), originalDateAdded = NEWEST - 3_600)
        connect()

        compose.onNodeWithText("Feed").performClick()
        waitForText("Friday, 15 March")
        waitForText("Thursday, 14 March")
        val friday = compose.onNodeWithText("Friday, 15 March").fetchSemanticsNode().boundsInRoot.top
        val thursday = compose.onNodeWithText("Thursday, 14 March").fetchSemanticsNode().boundsInRoot.top
        compose.onNodeWithText("March 2024").assertExists()
        // Friday holds both albums' items of that day; Thursday follows below.
        assertTrue(friday < thursday)
        assertEquals(listOf("t1.jpg", "b1.jpg", "t2.jpg"), viewModel.allMemoriesFeedItems.value.map { it.displayName })
        assertEquals(3, viewModel.allMemoriesFeedTotalCount.value)
    }

    private companion object {
        const val TIMEOUT = 15_000L
        const val DAY = 86_400L
        /** 2024-03-15 12:00 UTC. */
        const val NEWEST = 1_710_504_000L
    }
}
