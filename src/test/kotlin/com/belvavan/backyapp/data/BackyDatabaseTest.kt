package com.belvavan.backyapp.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackyDatabaseTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Application>(), BackyDatabase::class.java)
        .allowMainThreadQueries()
        .build()

    @After
    fun close() = db.close()

    @Test
    fun backedUpRecordsAreFoundByMediaIdAndTrimmedToTheNewest() = runBlocking {
        val repo = BackedUpRepository(db.backedUpDao())
        repo.markBackedUp(serverId = 0L, mediaId = 42L, desktopUrl = "http://backy.lan:8765", filename = "a.jpg")
        assertTrue(repo.isBackedUp(42L))
        assertFalse(repo.isBackedUp(7L))
        assertEquals("a.jpg", repo.getFilename(42L))
        assertEquals(-42L, repo.getAll().single().serverId)

        val dao = db.backedUpDao()
        dao.insertAll((1..4).map { BackedUpMedia(it.toLong(), 100L + it, "u", "f$it", backedUpAt = it * 10L) })
        dao.trimToMax(3)
        // a.jpg was stored with the current time, so it is the newest; f1 falls past the three kept.
        assertEquals(listOf("a.jpg", "f4", "f3", "f2"), dao.observeAll().first().map { it.filename })
        dao.deleteByFilename("f3")
        assertEquals(3, repo.count())
    }

    @Test
    fun memoryFolderSnapshotAndQueueOperations() = runBlocking {
        val folders = db.memoryFolderDao()
        assertEquals(-1, folders.maxSortOrder())
        folders.replaceSnapshot(
            listOf(
                MemoryFolderEntity(id = "b", title = "beta", sortOrder = 1, updatedAt = 1L),
                MemoryFolderEntity(id = "a", title = "Zed", parentId = "b", sortOrder = 0, updatedAt = 1L),
                MemoryFolderEntity(id = "c", title = "alpha", sortOrder = 1, updatedAt = 1L),
            ),
            listOf(MemoryFolderAlbumEntity("a", "Trip", 5L), MemoryFolderAlbumEntity("b", "Home", 6L)),
        )
        assertEquals(listOf("a", "c", "b"), folders.observeFolders().first().map { it.id })
        assertEquals("b", folders.getFolderById("a")?.parentId)
        folders.updateFolderTitle("c", "gamma", 2L)
        assertEquals("gamma", folders.getFolderById("c")?.title)
        folders.pruneAlbumLinks(listOf("Trip"))
        assertEquals(listOf("Trip"), folders.getFolderAlbumsByFolderIds(listOf("a", "b")).map { it.albumName })
        folders.deleteFolderAlbumsByFolderIds(listOf("a"))
        folders.deleteFoldersByIds(listOf("a", "b"))
        assertEquals(listOf("c"), folders.getAllFoldersSync().map { it.id })
        assertEquals(0, folders.observeFolderAlbums().first().size)

        val queue = db.memoryFolderQueueDao()
        val first = queue.insert(MemoryFolderQueueEntity(op = MemoryFolderQueueEntity.OP_CREATE, folderId = "c", title = "gamma", createdAt = 1L))
        val second = queue.insert(MemoryFolderQueueEntity(op = MemoryFolderQueueEntity.OP_ADD, folderId = "d", albumName = "Trip", createdAt = 2L))
        assertTrue(second > first)
        queue.updateRowTitle(first, null)
        assertEquals(listOf(null, "Trip"), queue.getAllOrdered().map { it.title ?: it.albumName })
        queue.deleteAllForFolderIds(listOf("d"))
        assertEquals(1, queue.count())
    }

    @Test
    fun favoritesKeepTheFirstAddAndTheSyncQueueIsPerFile() = runBlocking {
        val favorites = db.favoriteDao()
        favorites.insert(Favorite("default", "a.jpg", 10L))
        favorites.insertAll(listOf(Favorite("default", "a.jpg", 99L), Favorite("trip", "b.jpg", 11L)))
        assertEquals(listOf(10L), favorites.getByFolder("default").map { it.addedAt })
        assertEquals(1, favorites.countFavorite("trip", "b.jpg"))
        favorites.deleteByFolder("trip")
        assertEquals(1, favorites.observeAll().first().size)

        val queue = db.favoriteSyncQueueDao()
        queue.insert(FavoriteSyncQueueEntity(op = FavoriteSyncQueueEntity.OP_ADD, folder = "default", filename = "a.jpg", createdAt = 2L))
        queue.insert(FavoriteSyncQueueEntity(op = FavoriteSyncQueueEntity.OP_REMOVE, folder = "default", filename = "a.jpg", createdAt = 1L))
        queue.insert(FavoriteSyncQueueEntity(op = FavoriteSyncQueueEntity.OP_ADD, folder = "trip", filename = "b.jpg", createdAt = 3L))
        assertEquals(listOf(1, 0, 0), queue.getAllOrdered().map { it.op })
        assertEquals(2, queue.getFor("default", "a.jpg").size)
        queue.deleteFor("default", "a.jpg")
        assertEquals(listOf("b.jpg"), queue.getAllOrdered().map { it.filename })
    }

    @Test
    fun offlineCacheManifestAndQueue() {
        val cache = db.offlineCacheDao()
        cache.upsert(OfflineCacheEntry("trip", "b.jpg", "thumb_viewer", "photo", "/x/b.jpg", 300L, 1L))
        cache.upsert(OfflineCacheEntry("trip", "b.jpg", "thumb_viewer", "photo", "/x/b2.jpg", 500L, 2L))
        cache.upsert(OfflineCacheEntry("", "c.mp4", "video_proxy", "video", "/x/c.mp4", 1000L, 3L))
        cache.upsert(OfflineCacheEntry("", "c.mp4", "video_tinyproxy", "video", "/x/c-tiny.mp4", 400L, 3L))
        cache.upsert(OfflineCacheEntry("", "c.mp4", "thumb_viewer", "video", "/x/c.jpg", 100L, 3L))
        assertEquals("/x/b2.jpg", cache.get("trip", "b.jpg", "thumb_viewer")?.localPath)
        assertTrue(cache.exists("", "c.mp4", "video_proxy"))
        assertFalse(cache.exists("", "c.mp4", "thumb_grid"))
        assertEquals(2000L, cache.totalBytes())
        assertEquals(
            listOf(Triple("zzzRoot", 0, 1), Triple("trip", 1, 0)),
            cache.bucketStats().map { Triple(it.folder, it.photoCount, it.videoCount) },
        )
        assertEquals(mapOf("zzzRoot" to 1, "trip" to 1), cache.folderThumbCounts().associate { it.folder to it.cachedCount })
        assertEquals(listOf("zzzRoot" to 1), cache.folderPlayableVideoCounts().map { it.folder to it.cachedCount })
        cache.deleteFile("trip", "b.jpg")
        assertNull(cache.get("trip", "b.jpg", "thumb_viewer"))

        val queue = db.offlineCacheQueueDao()
        assertTrue(queue.enqueueIfAbsent(OfflineCacheQueueEntity("trip", "b.jpg", "photo", enqueuedAtMs = 2L)) > 0)
        assertEquals(-1L, queue.enqueueIfAbsent(OfflineCacheQueueEntity("trip", "b.jpg", "video", enqueuedAtMs = 9L)))
        queue.enqueueIfAbsent(OfflineCacheQueueEntity("", "c.mp4", "video", enqueuedAtMs = 1L))
        assertEquals("c.mp4", queue.peek()?.filename)
        queue.bumpAttempts("trip", "b.jpg")
        assertEquals(1, queue.get("trip", "b.jpg")?.attempts)
        queue.delete("", "c.mp4")
        assertEquals(1, queue.size())
    }
}
