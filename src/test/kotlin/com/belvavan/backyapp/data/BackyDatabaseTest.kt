/*
 * Checks rules held in the database's queries against an in-memory Room database. One test goes
 * through BackedUpRepository for records stored without a server id, then trims them. The others
 * call the DAOs for favorites, offline-cache buckets and the cache queue directly.
 */
package com.belvavan.backyapp.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the database's queries carry: trimming, insert-ignore, enqueue-if-absent and the cache buckets. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackyDatabaseTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own empty database; main-thread
     * queries let the non-suspending DAO calls run on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Application>(), BackyDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @After
    fun close() = db.close()

    @Test
    fun backedUpRecordsWithoutAServerIdAreKeptApartAndTrimmedToTheNewest() = runBlocking {
        val repo = BackedUpRepository(db.backedUpDao())
        repo.markBackedUp(serverId = 0L, mediaId = 42L, desktopUrl = "http://backy.lan:8765", filename = "a.jpg")
        // A server id of 0 is stored as the negated media id: 42 becomes -42.
        assertEquals(-42L, repo.getAll().single().serverId)

        val dao = db.backedUpDao()
        // Four records with backedUpAt 10, 20, 30 and 40, so f4 is the newest of them and f1 the
        // oldest.
        dao.insertAll((1..4).map { BackedUpMedia(it.toLong(), 100L + it, "u", "f$it", backedUpAt = it * 10L) })
        // The expected list has four rows for a limit of three, so a.jpg, with its negative server
        // id, isn't counted against the limit.
        dao.trimToMax(3)
        // a.jpg was stored with the current time, so it is the newest; f1 falls past the three kept.
        assertEquals(listOf("a.jpg", "f4", "f3", "f2"), dao.observeAll().first().map { it.filename })
    }

    @Test
    fun aFavoriteAddedTwiceKeepsItsFirstDate() = runBlocking {
        val favorites = db.favoriteDao()
        favorites.insert(Favorite("default", "a.jpg", 10L))
        favorites.insertAll(listOf(Favorite("default", "a.jpg", 99L), Favorite("trip", "b.jpg", 11L)))
        // The second a.jpg in "default" is ignored, so its date stays 10, not 99; b.jpg in "trip"
        // doesn't appear under "default".
        assertEquals(listOf(10L), favorites.getByFolder("default").map { it.addedAt })
    }

    @Test
    fun offlineCacheBucketsAndItsQueueTakeEachFileOnce() {
        val cache = db.offlineCacheDao()
        cache.upsert(OfflineCacheEntry("trip", "b.jpg", "thumb_viewer", "photo", "/x/b.jpg", 300L, 1L))
        // Same folder, name and variant as the row above, so it replaces it: the path becomes
        // b2.jpg and the size 500.
        cache.upsert(OfflineCacheEntry("trip", "b.jpg", "thumb_viewer", "photo", "/x/b2.jpg", 500L, 2L))
        // An empty folder is the root, reported below as "zzzRoot".
        cache.upsert(OfflineCacheEntry("", "c.mp4", "video_proxy", "video", "/x/c.mp4", 1000L, 3L))
        cache.upsert(OfflineCacheEntry("", "c.mp4", "video_tinyproxy", "video", "/x/c-tiny.mp4", 400L, 3L))
        cache.upsert(OfflineCacheEntry("", "c.mp4", "thumb_viewer", "video", "/x/c.jpg", 100L, 3L))
        // The root folder is its own bucket; only viewer thumbs count as items, every variant as bytes.
        assertEquals(
            listOf(Triple("zzzRoot", 0, 1), Triple("trip", 1, 0)),
            cache.bucketStats().map { Triple(it.folder, it.photoCount, it.videoCount) },
        )
        // 500 + 1000 + 400 + 100 = 2000; the replaced 300-byte row no longer counts.
        assertEquals(2000L, cache.totalBytes())

        val queue = db.offlineCacheQueueDao()
        // A new entry returns a positive row id.
        assertTrue(queue.enqueueIfAbsent(OfflineCacheQueueEntity("trip", "b.jpg", "photo", enqueuedAtMs = 2L)) > 0)
        // Same folder and name with a different kind is still a duplicate: it returns -1 and
        // nothing is added.
        assertEquals(-1L, queue.enqueueIfAbsent(OfflineCacheQueueEntity("trip", "b.jpg", "video", enqueuedAtMs = 9L)))
        assertEquals(1, queue.size())
    }
}
