package com.belvavan.backyapp

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.fetchFolderCoverSlot0
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Step 8's edits through the app: memory folders (J7), favorites (J8), album covers (J14) and
 * jump to album (J15), against the desktop stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DesktopAlbumsEditTest {
    private val hosts = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(compose)

    private val viewModel get() = compose.viewModel
    private val device get() = DeviceIdManager.getOrCreateDeviceId(compose.activity)

    private fun putAlbum(folder: String, prefix: String, count: Int) = (1..count).map { i ->
        hosts.desktop.putFile(device, folder, "$prefix$i.jpg", TestMedia.jpeg(i), originalDateAdded = 1_710_504_000L - i * 86_400L)
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitRunning(TIMEOUT, condition)

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForDescription(text: String) =
        waitFor { compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    /** The last node with [text]: the sheet's (composed after the page under it). */
    private fun last(text: String): SemanticsNodeInteraction = compose.onAllNodesWithText(text).onLast()

    private fun longPress(node: SemanticsNodeInteraction) = node.performTouchInput { longClick() }

    /**
     * Waits until the desktop has [done] a change of the memory folders and the app has read them
     * anew after it: the Albums page puts a spinner in its place while it reads, taking its nodes.
     */
    private fun waitForReread(done: () -> Boolean) =
        waitFor { done() && hosts.desktop.hierarchyReadsSinceChange > 0 && !viewModel.memoryHierarchyRefreshing.value }

    /** Opens the Albums tab, then the album [name]. */
    private fun openAlbum(name: String) {
        compose.onNodeWithText("Albums").performClick()
        waitForText(name)
        compose.onNodeWithText(name).performClick()
    }

    /** A memory folder tile's ⋮ button. */
    private fun folderMenu(title: String) =
        compose.onNode(hasContentDescription("More") and hasAnyAncestor(hasText(title))).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun eachFolderOperationReachesTheDesktopAndAQueuedOneOnceItIsBack() {
        putAlbum("Trip", "t", 2)
        compose.connectToStandIn(viewModel)

        // Create: an album's New folder makes a folder at the root (two of them).
        openAlbum("Trip")
        listOf("Holidays", "Days out").forEachIndexed { i, title ->
            compose.onNodeWithContentDescription("New folder").performClick()
            compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(title)
            compose.onNodeWithText("Create").performClick()
            waitForReread { hosts.desktop.memoryFolders().map { it.title } == listOf("Holidays", "Days out").take(i + 1) }
        }
        val (folder, sub) = hosts.desktop.memoryFolders().map { it.id }
        compose.onNodeWithContentDescription("Back").performClick()

        // Rename the album, then add it to the folder (long-press on its tile).
        waitForText("Holidays")
        compose.onNodeWithText("Trip").performSemanticsAction(SemanticsActions.OnLongClick)
        last("Rename").performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Road trip")
        last("Rename").performClick()
        waitFor { hosts.desktop.folderDisplayNames() == mapOf("Trip" to "Road trip") }
        waitForText("Road trip")
        compose.onNodeWithText("Road trip").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("Add to folder").performClick()
        last("Holidays").performClick()
        waitFor { hosts.desktop.memoryAlbums().map { it.folderId to it.albumName } == listOf(folder to "Trip") }

        // Rename the folder from its ⋮.
        folderMenu("Holidays")
        last("Rename").performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Trips")
        compose.onNodeWithText("Save").performClick()
        waitFor { hosts.desktop.memoryFolders().map { it.title } == listOf("Trips", "Days out") }
        val parentOfSub = { hosts.desktop.memoryFolders().single { it.id == sub }.parentId }

        // Move the second folder into "Trips" (its ⋮, Move to…), then, inside "Trips", up again.
        folderMenu("Days out")
        compose.onNodeWithText("Move to…").performClick()
        last("Trips").performClick()
        waitForReread { parentOfSub() == folder }
        compose.onNodeWithText("Trips").performSemanticsAction(SemanticsActions.OnClick)
        folderMenu("Days out")
        compose.onNodeWithText("Move up one folder").performClick()
        waitForReread { parentOfSub() == null }

        // Inside "Trips", the album's menu (long-press on one of its photos, which can lie under
        // the tab bar) takes it out.
        waitForDescription("t1.jpg")
        compose.onNodeWithContentDescription("t1.jpg").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText("Remove from folder").performClick()
        waitFor { hosts.desktop.memoryAlbums().isEmpty() }

        // Offline, the deletion waits in the queue; it reaches the desktop once it is back.
        hosts.desktop.stop()
        hosts.signaling.desktopOnline = false
        waitFor { viewModel.discoveredDesktop.value == null }
        compose.onNodeWithText("Pictures").performClick()
        compose.onNodeWithText("Albums").performClick()
        waitForText("Trips")
        folderMenu("Trips")
        compose.onNodeWithText("Delete folder").performClick()
        waitFor { viewModel.memoryFolders.value.map { it.id } == listOf(sub) }
        assertEquals(listOf(folder, sub), hosts.desktop.memoryFolders().map { it.id })
        hosts.desktop.start()
        hosts.signaling.desktopOnline = true
        compose.connectToStandIn(viewModel)
        waitFor { hosts.desktop.memoryFolders().map { it.id } == listOf(sub) }
    }

    @Test
    fun aFavoriteAddedAndRemovedIsSeenByTheDesktopAndOnTheFavoritesPage() {
        putAlbum("Trip", "t", 2)
        compose.connectToStandIn(viewModel)
        openAlbum("Trip")
        waitForDescription("t2.jpg")

        longPress(compose.onNodeWithContentDescription("t2.jpg"))
        compose.onNodeWithContentDescription("Add to favorites").performClick()
        waitFor { hosts.desktop.favorites().map { it.folder to it.filename } == listOf("Trip" to "t2.jpg") }

        // The Favorites page: one swipe past the Albums page.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onAllNodes(isRoot()).onFirst().performTouchInput { swipeLeft() }
        waitFor { viewModel.favoritesGalleryItems.value.map { it.displayName } == listOf("t2.jpg") }
        waitForDescription("Trip")
        // Set as app background: a copy of its picture shows behind the main screen.
        longPress(compose.onNodeWithContentDescription("Trip"))
        compose.onNodeWithText("Set as app background").performClick()
        waitForDescription("App background")
        val background = compose.activity.getSharedPreferences("backy_ui", Context.MODE_PRIVATE).getString("app_background_image_source", null)
        assertTrue(File(background!!).isFile)

        openAlbum("Trip")
        waitForDescription("t2.jpg")
        longPress(compose.onNodeWithContentDescription("t2.jpg"))
        compose.onNodeWithContentDescription("Remove from favorites").performClick()
        waitFor { hosts.desktop.favorites().isEmpty() }
        waitFor { viewModel.favoritesGalleryItems.value.isEmpty() }
    }

    @Test
    fun aCoverSetOnAnAlbumShowsOnItsTile() {
        putAlbum("Trip", "t", 3)
        compose.connectToStandIn(viewModel)
        openAlbum("Trip")
        waitForDescription("t3.jpg")
        // The tile's own cover, fetched for it from the album's first items, is in place first.
        waitFor { viewModel.albumCoverCache.getCacheFile("Trip", 0) != null }

        longPress(compose.onNodeWithContentDescription("t3.jpg"))
        compose.onNodeWithContentDescription("Set as cover").performClick()
        compose.onNodeWithText("Slot 1").performClick()

        // The tile's first picture is the cover kept on the phone: t3's thumbnail.
        waitFor { viewModel.folderPreviewUris.value["Trip"]?.firstOrNull()?.startsWith("file://") == true }
        val cover = File(URI(viewModel.folderPreviewUris.value.getValue("Trip").first()).path)
        val t3 = viewModel.folderGalleryItems.value.getValue("Trip").first { it.displayName == "t3.jpg" } as GalleryItem.Remote
        val thumbnail = OkHttpClient().newCall(Request.Builder().url(t3.thumbnailUrl.toHttpUrl().newBuilder().host("127.0.0.1").build()).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(thumbnail, cover.readBytes())

        // An automatic fetch of the tile's cover that was still running as the user chose leaves
        // the user's cover in place.
        val t1 = viewModel.folderGalleryItems.value.getValue("Trip").first { it.displayName == "t1.jpg" } as GalleryItem.Remote
        runBlocking { fetchFolderCoverSlot0(viewModel, "Trip", listOf(t1.thumbnailUrl)) }
        assertArrayEquals(thumbnail, cover.readBytes())
    }

    @Test
    fun goToAlbumFromAFavoriteFocusesTheItemInItsAlbum() {
        putAlbum("Beach", "b", GalleryViewModel.PAGE_SIZE + 10)
        // An item on the album's second page (newest first) is a favorite.
        val last = GalleryViewModel.PAGE_SIZE + 5
        val request = Request.Builder().url("${hosts.desktop.baseUrl}/favorites").header("X-Backy-Device-Id", device)
            .post(JSONObject().put("folder", "Beach").put("filename", "b$last.jpg").toString().toRequestBody("application/json".toMediaType()))
        OkHttpClient().newCall(request.build()).execute().close()
        compose.connectToStandIn(viewModel)

        compose.onNodeWithText("Albums").performClick()
        compose.onRoot().performTouchInput { swipeLeft() }
        waitForDescription("Beach")
        longPress(compose.onNodeWithContentDescription("Beach"))
        compose.onNodeWithText("Go to album").performClick()

        waitForDescription("b$last.jpg")
        compose.onNodeWithContentDescription("b$last.jpg").assertIsDisplayed()
    }

    private companion object {
        const val TIMEOUT = 15_000L
    }
}
