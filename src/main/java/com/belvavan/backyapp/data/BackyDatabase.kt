package com.belvavan.backyapp.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The app's Room database. There is no annotation processor in the build, so the generated
 * BackyDatabase_Impl and the DAOs' _Impl classes are committed beside their sources.
 */
@Database(
    entities = [
        BackedUpMedia::class,
        DeviceIdentity::class,
        Favorite::class,
        FavoriteSyncQueueEntity::class,
        FolderAlias::class,
        FolderMediaItem::class,
        MemoryFolderEntity::class,
        MemoryFolderAlbumEntity::class,
        MemoryFolderQueueEntity::class,
        OfflineCacheEntry::class,
        OfflineCacheQueueEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class BackyDatabase : RoomDatabase() {
    abstract fun backedUpDao(): BackedUpDao
    abstract fun deviceIdentityDao(): DeviceIdentityDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun favoriteSyncQueueDao(): FavoriteSyncQueueDao
    abstract fun folderAliasDao(): FolderAliasDao
    abstract fun folderMediaDao(): FolderMediaDao
    abstract fun memoryFolderDao(): MemoryFolderDao
    abstract fun memoryFolderQueueDao(): MemoryFolderQueueDao
    abstract fun offlineCacheDao(): OfflineCacheDao
    abstract fun offlineCacheQueueDao(): OfflineCacheQueueDao

    companion object {
        private const val DB_NAME = "backy.db"

        @Volatile
        private var instance: BackyDatabase? = null

        /**
         * The one database of the process. Main-thread queries are allowed because the device id
         * is read synchronously wherever a request or a screen needs it.
         */
        fun getDatabase(context: Context): BackyDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, BackyDatabase::class.java, DB_NAME)
                    .allowMainThreadQueries()
                    .addCallback(object : Callback() {
                        // Desktop URLs stored with a LAN IP are moved to backy.lan on every open.
                        override fun onOpen(db: SupportSQLiteDatabase) {
                            DesktopUrlLanMigration.migrate(db)
                        }
                    })
                    .build()
                    .also { instance = it }
            }
    }
}
