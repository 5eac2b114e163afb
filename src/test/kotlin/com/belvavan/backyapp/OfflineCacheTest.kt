package com.belvavan.backyapp

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.SyncState
import com.belvavan.backyapp.ui.loadMedia
import java.io.File
import java.util.Collections
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Step 11 (J19) through the app: the offline cache of desktop items, on the desktop stand-in. */
@RunWith(RobolectricTestRunner::class)
class OfflineCacheTest {
    /**
     * The application context is used directly, because the setup below runs before any activity
     * exists.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val hosts = StandIns()
    /** Settings a test gives the cache before the app starts (the backy_ui prefs), by test. */
    private val cachePrefs = mapOf(
        "theSizeCapStopsThePrefetch" to mapOf<String, Any>("offline_cache_max_bytes" to 1L),
        "aBackupQueuesItsItemIntoTheCache" to mapOf<String, Any>("offline_cache_enabled" to true),
    )
    private val setup = object : TestWatcher() {
        override fun starting(description: Description) {
            // Removes files left by earlier tests, so each cached() check counts only this test's
            // downloads.
            File(context.filesDir, "offline_media").deleteRecursively()
            // clear() drops every backy_ui pref, so a test not listed in cachePrefs starts with
            // the app's defaults.
            val edit = context.getSharedPreferences("backy_ui", Context.MODE_PRIVATE).edit().clear()
            // Values that are not Long are cast to Boolean; any other type would throw
            // ClassCastException here.
            cachePrefs[description.methodName].orEmpty().forEach { (key, value) ->
                if (value is Long) edit.putLong(key, value) else edit.putBoolean(key, value as Boolean)
            }
            // commit writes synchronously, so the values are on disk before the app reads them.
            edit.commit()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(setup).around(compose)

    private val viewModel get() = compose.viewModel
    private val device get() = DeviceIdManager.getOrCreateDeviceId(compose.activity)

    /**
     * Puts count files named t1.jpg up to tN.jpg under this device's folder, each with distinct
     * JPEG content; count 3 gives t1, t2 and t3.
     */
    private fun putAlbum(folder: String, count: Int) = (1..count).forEach { i ->
        hosts.desktop.putFile(device, folder, "t$i.jpg", TestMedia.jpeg(i))
    }

    /**
     * Lists the finished files in one bucket and variant, leaving out names ending in .part.
     * Sorting makes the comparison with an ordered list hold whatever order the directory returns,
     * and a missing directory gives an empty list.
     */
    private fun cached(bucket: String, variant: String = "thumb_viewer"): List<String> =
        File(context.filesDir, "offline_media/$bucket/$variant").list()?.filter { !it.endsWith(".part") }?.sorted().orEmpty()

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Every line the finished-prefetch banner showed (the app clears it after a while). */
    private val banners = Collections.synchronizedList(mutableListOf<String>())

    /** Menu, Settings, Offline cache; the cache switched on; then Cache on the folder's row. */
    private fun cacheTheFolderFromTheScreen(folder: String) {
        // The collector is started before the connection, so a banner emitted during the prefetch
        // is recorded even after the app clears it; null values are skipped.
        viewModel.viewModelScope.launch { viewModel.offlineCachePrefetchCompleteBanner.filterNotNull().collect { banners += it } }
        compose.connectToStandIn(viewModel)
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        // A semantics OnClick reaches the node directly, whatever else is drawn at its position.
        compose.onNodeWithText("Offline cache").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Keep desktop photos on this phone").performSemanticsAction(SemanticsActions.OnClick)
        // The folder's row appears only after the desktop's folder list has loaded.
        compose.waitUntil(TIMEOUT) { has(folder) }
        compose.onNodeWithContentDescription("Cache $folder").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun aCachedFolderIsMarkedAndOpensWithTheDesktopGone() {
        putAlbum("Trip", 3)
        cacheTheFolderFromTheScreen("Trip")

        // All three thumbnails finished, in the thumb_viewer variant that cached() checks by
        // default.
        compose.waitRunning(TIMEOUT) { cached("Trip") == listOf("t1.jpg", "t2.jpg", "t3.jpg") }
        compose.waitRunning(TIMEOUT) { "Trip is available offline" in banners }
        compose.waitUntil(TIMEOUT) { has("3 of 3 cached") }
        // Back to the main screen: the album's tile carries the cache badge.
        // (Clicks go to the nodes themselves: the closing screens may still lie over the main one.)
        compose.onAllNodesWithContentDescription("Back").onLast().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithContentDescription("Back").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Albums").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(TIMEOUT) {
            compose.onAllNodesWithContentDescription("Fully cached for offline playback").fetchSemanticsNodes().isNotEmpty()
        }

        // The desktop goes away; the album and its items still open, from the cache.
        hosts.desktop.stop()
        hosts.signaling.desktopOnline = false
        // Nothing is opened until the app has let the desktop go, so the album below can only come
        // from the cache.
        compose.waitRunning(TIMEOUT) { viewModel.discoveredDesktop.value == null }
        compose.onNodeWithText("Trip").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithContentDescription("t1.jpg").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("t1.jpg").onFirst().performClick()
        compose.waitForIdle()
        // The viewer must not be waiting on the desktop that is gone.
        assertTrue(!has("Waiting for connection"))
        val item = viewModel.folderGalleryItems.value.getValue("Trip").filterIsInstance<GalleryItem.Remote>().first()
        val shown = viewModel.resolveRemoteDisplayUrl(item, item.fullImageUrl)
        assertEquals("file://" + File(context.filesDir, "offline_media/Trip/thumb_viewer/${item.filename}").absolutePath, shown)
    }

    @Test
    fun theSizeCapStopsThePrefetch() {
        // A cap below one thumbnail (set before the app starts): the first download passes it,
        // the second is declined.
        putAlbum("Trip", 3)
        cacheTheFolderFromTheScreen("Trip")

        // With a one-byte cap, the limit banner is what ends the prefetch.
        compose.waitRunning(TIMEOUT) { "Offline cache storage limit reached" in banners }
        // The job reference is cleared once the prefetch stops, and the progress banner is gone
        // with it.
        compose.waitRunning(TIMEOUT) { viewModel.offlineCachePrefetchJob == null }
        assertEquals(1, cached("Trip").size)
        assertEquals(null, viewModel.offlineCachePrefetchActiveBanner.value)
    }

    @Test
    fun aBackupQueuesItsItemIntoTheCache() {
        // A camera-roll photo is added to the media store before the app loads its media.
        TestMedia.insert(context, "beach.jpg", TestMedia.jpeg(5), 1_000L)
        viewModel.loadMedia()
        compose.connectToStandIn(viewModel)
        // The backup button is used only after the app reports Ready.
        compose.waitRunning(TIMEOUT) { viewModel.syncState.value == SyncState.Ready }

        compose.onNodeWithContentDescription("Start backup").performClick()

        compose.waitRunning(TIMEOUT) { hosts.desktop.items(device).isNotEmpty() }
        // The name is read from the desktop, because the cache is keyed by the name the desktop
        // stored.
        val name = hosts.desktop.items(device).single().filename
        // A backed-up item goes into the _cameraroll bucket, then the cache queue must drain to
        // empty.
        compose.waitRunning(TIMEOUT) { cached("_cameraroll") == listOf(name) }
        compose.waitRunning(TIMEOUT) { viewModel.offlineCacheRepository.queueSize() == 0 }
    }

    private companion object {
        /**
         * Every wait in this class allows 20 s.
         */
        const val TIMEOUT = 20_000L
    }
}
