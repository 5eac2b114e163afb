/*
 * Checks, on an in-memory Room database under Robolectric, that DesktopUrlLanMigration rewrites
 * desktop URLs whose host is a private IPv4 address to the backy.lan host and leaves every other
 * host unchanged. It checks this in both the backed-up media table and the folder media table.
 */
package com.belvavan.backyapp.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DesktopUrlLanMigrationTest {
    @Test
    fun privateIpv4DesktopUrlsMoveToBackyLanAndOthersStay() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Application>(), BackyDatabase::class.java)
            .allowMainThreadQueries()
            .build()
        val urls = listOf(
            "http://192.168.1.20:8765", "http://10.0.0.5:9000/", "http://172.16.4.2:8765",
            "http://172.32.0.1:8765", "http://8.8.8.8:8765", "http://backy.tunnel:8765", "http://localhost:8765",
        )
        // The first two fields run 1 to 7 in list order, which the read-back relies on when it
        // sorts by serverId to line up with the expected list.
        db.backedUpDao().insertAll(urls.mapIndexed { i, u -> BackedUpMedia(i + 1L, i + 1L, u, "f$i", i.toLong()) })
        db.folderMediaDao().insertAll(listOf(FolderMediaItem("trip", 1L, "a.jpg", "http://10.1.2.3:8765", 1L)))

        // The migration is run straight on the open writable SQLite handle, not through a Room
        // migration step.
        DesktopUrlLanMigration.migrate(db.openHelper.writableDatabase)

        assertEquals(
            listOf(
                "http://backy.lan:8765", "http://backy.lan:9000", "http://backy.lan:8765",
                "http://172.32.0.1:8765", "http://8.8.8.8:8765", "http://backy.tunnel:8765", "http://localhost:8765",
            ),
            db.backedUpDao().getAll().sortedBy { it.serverId }.map { it.desktopUrl },
        )
        assertEquals("http://backy.lan:8765", db.folderMediaDao().getFirstItem("trip")?.desktopUrl)
        db.close()
    }
}
