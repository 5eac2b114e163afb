/*
 * Builds the Room open helper behind BackyDatabase: on first open it creates the eleven tables of
 * schema version 1 and stamps the file with an identity hash, and on later opens Room compares the
 * stored stamp with the one passed here. After creating or migrating, the live columns of each
 * table are checked against the expected shapes in onValidateSchema. The same eleven table names
 * reappear in the drop list, the invalidation tracker and clearAllTables, so adding or renaming an
 * entity means changing every one of these lists together. Each DAO is built on its first request
 * and then shared through a volatile field and a lock on this database.
 */
package com.belvavan.backyapp.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room's implementation of [BackyDatabase]: creates and validates the schema of version 1 and hands
 * out one instance of each DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BackyDatabase_Impl extends BackyDatabase {
  // Cached DAO instances, one per database object and null until the first call to the matching
  // getter; volatile so the unlocked null check in each getter sees a DAO only after its
  // constructor has finished.
  private volatile BackedUpDao _backedUpDao;

  private volatile DeviceIdentityDao _deviceIdentityDao;

  private volatile FavoriteDao _favoriteDao;

  private volatile FavoriteSyncQueueDao _favoriteSyncQueueDao;

  private volatile FolderAliasDao _folderAliasDao;

  private volatile FolderMediaDao _folderMediaDao;

  private volatile MemoryFolderDao _memoryFolderDao;

  private volatile MemoryFolderQueueDao _memoryFolderQueueDao;

  private volatile OfflineCacheDao _offlineCacheDao;

  private volatile OfflineCacheQueueDao _offlineCacheQueueDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // Delegate(1) carries the schema version and must match version = 1 on @Database; the two
    // strings after it are the identity hash and the legacy hash that RoomOpenHelper compares with
    // the row in room_master_table, so they must stay equal to the value createAllTables writes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when the database file is first created, and after dropAllTables on a destructive
        // rebuild. Every column is NOT NULL except parentId in memory_folders and parentId,
        // albumName and title in memory_folder_queue; the composite keys list their columns in the
        // order onValidateSchema records as primary-key positions.
        db.execSQL("CREATE TABLE IF NOT EXISTS `backed_up_media` (`serverId` INTEGER NOT NULL, `mediaId` INTEGER NOT NULL, `desktopUrl` TEXT NOT NULL, `filename` TEXT NOT NULL, `backedUpAt` INTEGER NOT NULL, `originalDateAdded` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, PRIMARY KEY(`serverId`))");
        // device_identity uses a plain INTEGER key without AUTOINCREMENT, so a row stored with the
        // same id replaces or conflicts with the old one instead of getting a fresh id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `device_identity` (`id` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`folder` TEXT NOT NULL, `filename` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`folder`, `filename`))");
        // AUTOINCREMENT makes SQLite hand out ids larger than any it has used for this table, even
        // after rows are deleted; memory_folder_queue below follows the same rule.
        db.execSQL("CREATE TABLE IF NOT EXISTS `favorite_sync_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `op` INTEGER NOT NULL, `folder` TEXT NOT NULL, `filename` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `folder_aliases` (`folder` TEXT NOT NULL, `displayName` TEXT NOT NULL, `pendingSync` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`folder`))");
        // Keyed by (folder, serverId), so the same server item can sit in several folders but only
        // once in each folder.
        db.execSQL("CREATE TABLE IF NOT EXISTS `folder_media` (`folder` TEXT NOT NULL, `serverId` INTEGER NOT NULL, `filename` TEXT NOT NULL, `desktopUrl` TEXT NOT NULL, `dateForSorting` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, PRIMARY KEY(`folder`, `serverId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `memory_folders` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `parentId` TEXT, `createdBy` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `memory_folder_albums` (`folderId` TEXT NOT NULL, `albumName` TEXT NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`folderId`, `albumName`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `memory_folder_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `op` INTEGER NOT NULL, `folderId` TEXT NOT NULL, `parentId` TEXT, `albumName` TEXT, `title` TEXT, `createdAt` INTEGER NOT NULL)");
        // One row per album, file and variant, so a single file can be cached in more than one
        // variant; offline_cache_queue below is keyed by folder and file only, so a file waits in
        // at most one queue row whatever its mediaType or attempts.
        db.execSQL("CREATE TABLE IF NOT EXISTS `offline_cache` (`albumName` TEXT NOT NULL, `filename` TEXT NOT NULL, `variant` TEXT NOT NULL, `mediaKind` TEXT NOT NULL, `localPath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `cachedAtMs` INTEGER NOT NULL, PRIMARY KEY(`albumName`, `filename`, `variant`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `offline_cache_queue` (`folder` TEXT NOT NULL, `filename` TEXT NOT NULL, `mediaType` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `enqueuedAtMs` INTEGER NOT NULL, PRIMARY KEY(`folder`, `filename`))");
        // room_master_table holds a single row with id 42 whose identity_hash is the stamp checked
        // on every later open; INSERT OR REPLACE keeps it at one row when the tables are
        // recreated.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5aeb2d5efb116827e940968fdc4f31ef')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Drops every entity table when Room rebuilds the database destructively; the order does
        // not matter because no table here declares a foreign key.
        db.execSQL("DROP TABLE IF EXISTS `backed_up_media`");
        db.execSQL("DROP TABLE IF EXISTS `device_identity`");
        db.execSQL("DROP TABLE IF EXISTS `favorites`");
        db.execSQL("DROP TABLE IF EXISTS `favorite_sync_queue`");
        db.execSQL("DROP TABLE IF EXISTS `folder_aliases`");
        db.execSQL("DROP TABLE IF EXISTS `folder_media`");
        db.execSQL("DROP TABLE IF EXISTS `memory_folders`");
        db.execSQL("DROP TABLE IF EXISTS `memory_folder_albums`");
        db.execSQL("DROP TABLE IF EXISTS `memory_folder_queue`");
        db.execSQL("DROP TABLE IF EXISTS `offline_cache`");
        db.execSQL("DROP TABLE IF EXISTS `offline_cache_queue`");
        // The callback list is read into a local once and a null list is skipped, so a database
        // built with no callbacks passes straight through.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Fires the callbacks' onCreate only for a brand-new file, after the tables exist;
        // BackyDatabase's own callback overrides onOpen only, so nothing of it runs here.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is recorded and the invalidation tracker set up before any onOpen
        // callback runs, so a callback such as the one in BackyDatabase that calls
        // DesktopUrlLanMigration.migrate on every open works on a database Room has finished
        // opening.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes the sync triggers Room keeps for FTS tables before any migration step runs, so a
        // migration can reshape tables without those triggers firing.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing is restored after a migration, matching the empty FTS shadow-table map in
      // createInvalidationTracker.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // in the live file, returning at the first mismatch. Each Column takes the name, the
        // SQLite affinity, the NOT NULL flag, the 1-based primary-key position (0 for a non-key
        // column), the default value and the origin; each map's capacity equals the table's column
        // count.
        final HashMap<String, TableInfo.Column> _columnsBackedUpMedia = new HashMap<String, TableInfo.Column>(7);
        // serverId alone is the key at position 1, matching PRIMARY KEY(serverId) above, so two
        // rows with the same serverId cannot coexist whatever their mediaId.
        _columnsBackedUpMedia.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackedUpMedia.put("mediaId", new TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackedUpMedia.put("desktopUrl", new TableInfo.Column("desktopUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackedUpMedia.put("filename", new TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackedUpMedia.put("backedUpAt", new TableInfo.Column("backedUpAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackedUpMedia.put("originalDateAdded", new TableInfo.Column("originalDateAdded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBackedUpMedia.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign-key and index sets are compared with what the live table has, so the table
        // must match in these as well as in its columns.
        final HashSet<TableInfo.ForeignKey> _foreignKeysBackedUpMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBackedUpMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBackedUpMedia = new TableInfo("backed_up_media", _columnsBackedUpMedia, _foreignKeysBackedUpMedia, _indicesBackedUpMedia);
        final TableInfo _existingBackedUpMedia = TableInfo.read(db, "backed_up_media");
        // A false result names the table and entity class and prints both shapes; RoomOpenHelper
        // turns it into an exception, so opening fails instead of running queries on a table of
        // the wrong shape.
        if (!_infoBackedUpMedia.equals(_existingBackedUpMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "backed_up_media(com.belvavan.backyapp.data.BackedUpMedia).\n"
                  + " Expected:\n" + _infoBackedUpMedia + "\n"
                  + " Found:\n" + _existingBackedUpMedia);
        }
        final HashMap<String, TableInfo.Column> _columnsDeviceIdentity = new HashMap<String, TableInfo.Column>(2);
        _columnsDeviceIdentity.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDeviceIdentity.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDeviceIdentity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDeviceIdentity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDeviceIdentity = new TableInfo("device_identity", _columnsDeviceIdentity, _foreignKeysDeviceIdentity, _indicesDeviceIdentity);
        final TableInfo _existingDeviceIdentity = TableInfo.read(db, "device_identity");
        if (!_infoDeviceIdentity.equals(_existingDeviceIdentity)) {
          return new RoomOpenHelper.ValidationResult(false, "device_identity(com.belvavan.backyapp.data.DeviceIdentity).\n"
                  + " Expected:\n" + _infoDeviceIdentity + "\n"
                  + " Found:\n" + _existingDeviceIdentity);
        }
        final HashMap<String, TableInfo.Column> _columnsFavorites = new HashMap<String, TableInfo.Column>(3);
        // Positions 1 and 2 record the order of PRIMARY KEY(folder, filename), so a favorite is
        // unique per folder and file pair.
        _columnsFavorites.put("folder", new TableInfo.Column("folder", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavorites.put("filename", new TableInfo.Column("filename", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavorites.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavorites = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavorites = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavorites = new TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites, _indicesFavorites);
        final TableInfo _existingFavorites = TableInfo.read(db, "favorites");
        if (!_infoFavorites.equals(_existingFavorites)) {
          return new RoomOpenHelper.ValidationResult(false, "favorites(com.belvavan.backyapp.data.Favorite).\n"
                  + " Expected:\n" + _infoFavorites + "\n"
                  + " Found:\n" + _existingFavorites);
        }
        final HashMap<String, TableInfo.Column> _columnsFavoriteSyncQueue = new HashMap<String, TableInfo.Column>(5);
        // id is checked only as the integer primary key at position 1; the AUTOINCREMENT keyword
        // is not part of what this comparison reads.
        _columnsFavoriteSyncQueue.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteSyncQueue.put("op", new TableInfo.Column("op", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteSyncQueue.put("folder", new TableInfo.Column("folder", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteSyncQueue.put("filename", new TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavoriteSyncQueue.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoriteSyncQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoriteSyncQueue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoriteSyncQueue = new TableInfo("favorite_sync_queue", _columnsFavoriteSyncQueue, _foreignKeysFavoriteSyncQueue, _indicesFavoriteSyncQueue);
        final TableInfo _existingFavoriteSyncQueue = TableInfo.read(db, "favorite_sync_queue");
        if (!_infoFavoriteSyncQueue.equals(_existingFavoriteSyncQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "favorite_sync_queue(com.belvavan.backyapp.data.FavoriteSyncQueueEntity).\n"
                  + " Expected:\n" + _infoFavoriteSyncQueue + "\n"
                  + " Found:\n" + _existingFavoriteSyncQueue);
        }
        final HashMap<String, TableInfo.Column> _columnsFolderAliases = new HashMap<String, TableInfo.Column>(4);
        _columnsFolderAliases.put("folder", new TableInfo.Column("folder", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolderAliases.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolderAliases.put("pendingSync", new TableInfo.Column("pendingSync", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolderAliases.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFolderAliases = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFolderAliases = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFolderAliases = new TableInfo("folder_aliases", _columnsFolderAliases, _foreignKeysFolderAliases, _indicesFolderAliases);
        final TableInfo _existingFolderAliases = TableInfo.read(db, "folder_aliases");
        if (!_infoFolderAliases.equals(_existingFolderAliases)) {
          return new RoomOpenHelper.ValidationResult(false, "folder_aliases(com.belvavan.backyapp.data.FolderAlias).\n"
                  + " Expected:\n" + _infoFolderAliases + "\n"
                  + " Found:\n" + _existingFolderAliases);
        }
        final HashMap<String, TableInfo.Column> _columnsFolderMedia = new HashMap<String, TableInfo.Column>(6);
        _columnsFolderMedia.put("folder", new TableInfo.Column("folder", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // folder is key position 1 and serverId position 2, mirroring PRIMARY KEY(folder,
        // serverId) in createAllTables.
        _columnsFolderMedia.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolderMedia.put("filename", new TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolderMedia.put("desktopUrl", new TableInfo.Column("desktopUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolderMedia.put("dateForSorting", new TableInfo.Column("dateForSorting", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFolderMedia.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFolderMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFolderMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFolderMedia = new TableInfo("folder_media", _columnsFolderMedia, _foreignKeysFolderMedia, _indicesFolderMedia);
        final TableInfo _existingFolderMedia = TableInfo.read(db, "folder_media");
        if (!_infoFolderMedia.equals(_existingFolderMedia)) {
          return new RoomOpenHelper.ValidationResult(false, "folder_media(com.belvavan.backyapp.data.FolderMediaItem).\n"
                  + " Expected:\n" + _infoFolderMedia + "\n"
                  + " Found:\n" + _existingFolderMedia);
        }
        final HashMap<String, TableInfo.Column> _columnsMemoryFolders = new HashMap<String, TableInfo.Column>(6);
        _columnsMemoryFolders.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolders.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull false makes parentId the one column of memory_folders that may hold NULL; if the
        // live column rejected NULL, or another column allowed it, validation would fail.
        _columnsMemoryFolders.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolders.put("createdBy", new TableInfo.Column("createdBy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolders.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolders.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemoryFolders = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemoryFolders = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemoryFolders = new TableInfo("memory_folders", _columnsMemoryFolders, _foreignKeysMemoryFolders, _indicesMemoryFolders);
        final TableInfo _existingMemoryFolders = TableInfo.read(db, "memory_folders");
        if (!_infoMemoryFolders.equals(_existingMemoryFolders)) {
          return new RoomOpenHelper.ValidationResult(false, "memory_folders(com.belvavan.backyapp.data.MemoryFolderEntity).\n"
                  + " Expected:\n" + _infoMemoryFolders + "\n"
                  + " Found:\n" + _existingMemoryFolders);
        }
        final HashMap<String, TableInfo.Column> _columnsMemoryFolderAlbums = new HashMap<String, TableInfo.Column>(3);
        _columnsMemoryFolderAlbums.put("folderId", new TableInfo.Column("folderId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolderAlbums.put("albumName", new TableInfo.Column("albumName", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolderAlbums.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemoryFolderAlbums = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemoryFolderAlbums = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemoryFolderAlbums = new TableInfo("memory_folder_albums", _columnsMemoryFolderAlbums, _foreignKeysMemoryFolderAlbums, _indicesMemoryFolderAlbums);
        final TableInfo _existingMemoryFolderAlbums = TableInfo.read(db, "memory_folder_albums");
        if (!_infoMemoryFolderAlbums.equals(_existingMemoryFolderAlbums)) {
          return new RoomOpenHelper.ValidationResult(false, "memory_folder_albums(com.belvavan.backyapp.data.MemoryFolderAlbumEntity).\n"
                  + " Expected:\n" + _infoMemoryFolderAlbums + "\n"
                  + " Found:\n" + _existingMemoryFolderAlbums);
        }
        final HashMap<String, TableInfo.Column> _columnsMemoryFolderQueue = new HashMap<String, TableInfo.Column>(7);
        _columnsMemoryFolderQueue.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolderQueue.put("op", new TableInfo.Column("op", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolderQueue.put("folderId", new TableInfo.Column("folderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // parentId, albumName and title are nullable here, so a queued row may leave any of them
        // empty while folderId, op and createdAt are always set.
        _columnsMemoryFolderQueue.put("parentId", new TableInfo.Column("parentId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolderQueue.put("albumName", new TableInfo.Column("albumName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolderQueue.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMemoryFolderQueue.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMemoryFolderQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMemoryFolderQueue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMemoryFolderQueue = new TableInfo("memory_folder_queue", _columnsMemoryFolderQueue, _foreignKeysMemoryFolderQueue, _indicesMemoryFolderQueue);
        final TableInfo _existingMemoryFolderQueue = TableInfo.read(db, "memory_folder_queue");
        if (!_infoMemoryFolderQueue.equals(_existingMemoryFolderQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "memory_folder_queue(com.belvavan.backyapp.data.MemoryFolderQueueEntity).\n"
                  + " Expected:\n" + _infoMemoryFolderQueue + "\n"
                  + " Found:\n" + _existingMemoryFolderQueue);
        }
        final HashMap<String, TableInfo.Column> _columnsOfflineCache = new HashMap<String, TableInfo.Column>(7);
        // Positions 1 to 3 mirror PRIMARY KEY(albumName, filename, variant); mediaKind, localPath,
        // sizeBytes and cachedAtMs are plain non-null columns outside the key.
        _columnsOfflineCache.put("albumName", new TableInfo.Column("albumName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCache.put("filename", new TableInfo.Column("filename", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCache.put("variant", new TableInfo.Column("variant", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCache.put("mediaKind", new TableInfo.Column("mediaKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCache.put("localPath", new TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCache.put("sizeBytes", new TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCache.put("cachedAtMs", new TableInfo.Column("cachedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineCache = new TableInfo("offline_cache", _columnsOfflineCache, _foreignKeysOfflineCache, _indicesOfflineCache);
        final TableInfo _existingOfflineCache = TableInfo.read(db, "offline_cache");
        if (!_infoOfflineCache.equals(_existingOfflineCache)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_cache(com.belvavan.backyapp.data.OfflineCacheEntry).\n"
                  + " Expected:\n" + _infoOfflineCache + "\n"
                  + " Found:\n" + _existingOfflineCache);
        }
        final HashMap<String, TableInfo.Column> _columnsOfflineCacheQueue = new HashMap<String, TableInfo.Column>(5);
        // folder and filename form the two-column key, so re-adding a file to the queue targets
        // the same row rather than creating a second one.
        _columnsOfflineCacheQueue.put("folder", new TableInfo.Column("folder", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCacheQueue.put("filename", new TableInfo.Column("filename", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCacheQueue.put("mediaType", new TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCacheQueue.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineCacheQueue.put("enqueuedAtMs", new TableInfo.Column("enqueuedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineCacheQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOfflineCacheQueue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineCacheQueue = new TableInfo("offline_cache_queue", _columnsOfflineCacheQueue, _foreignKeysOfflineCacheQueue, _indicesOfflineCacheQueue);
        final TableInfo _existingOfflineCacheQueue = TableInfo.read(db, "offline_cache_queue");
        if (!_infoOfflineCacheQueue.equals(_existingOfflineCacheQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "offline_cache_queue(com.belvavan.backyapp.data.OfflineCacheQueueEntity).\n"
                  + " Expected:\n" + _infoOfflineCacheQueue + "\n"
                  + " Found:\n" + _existingOfflineCacheQueue);
        }
        // Reached only when all eleven tables matched their expected shapes.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5aeb2d5efb116827e940968fdc4f31ef", "5aeb2d5efb116827e940968fdc4f31ef");
    // The SQLite open helper is built from Room's configuration with the delegate above as its
    // callback, so creating, upgrading and opening the named file all go through those methods.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables or views exist, so both maps are empty; the table list must name every
    // entity table, because a table left out here could not be observed for changes by Room's
    // observable queries.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "backed_up_media","device_identity","favorites","favorite_sync_queue","folder_aliases","folder_media","memory_folders","memory_folder_albums","memory_folder_queue","offline_cache","offline_cache_queue");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, which
    // BackyDatabase.getDatabase does through allowMainThreadQueries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All eleven deletes run inside one transaction, so either every table is emptied or, when a
    // statement throws, none of them is.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `backed_up_media`");
      _db.execSQL("DELETE FROM `device_identity`");
      _db.execSQL("DELETE FROM `favorites`");
      _db.execSQL("DELETE FROM `favorite_sync_queue`");
      _db.execSQL("DELETE FROM `folder_aliases`");
      _db.execSQL("DELETE FROM `folder_media`");
      _db.execSQL("DELETE FROM `memory_folders`");
      _db.execSQL("DELETE FROM `memory_folder_albums`");
      _db.execSQL("DELETE FROM `memory_folder_queue`");
      _db.execSQL("DELETE FROM `offline_cache`");
      _db.execSQL("DELETE FROM `offline_cache_queue`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint moves logged pages into the main file,
      // and VACUUM then rebuilds the file to give the freed space back; VACUUM is skipped while an
      // outer transaction is still open, because SQLite rejects it inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation needs, so Room can check
    // at startup that every required converter was handed to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BackedUpDao.class, BackedUpDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceIdentityDao.class, DeviceIdentityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteDao.class, FavoriteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FavoriteSyncQueueDao.class, FavoriteSyncQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FolderAliasDao.class, FolderAliasDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FolderMediaDao.class, FolderMediaDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemoryFolderDao.class, MemoryFolderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemoryFolderQueueDao.class, MemoryFolderQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OfflineCacheDao.class, OfflineCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(OfflineCacheQueueDao.class, OfflineCacheQueueDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Version 1 has no auto migrations, so both the spec set here and the migration list below are
    // empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public BackedUpDao backedUpDao() {
    // The unlocked read returns an existing DAO without taking the lock; the second check under
    // the lock stops two threads that both saw null from each building one. Every getter below
    // repeats this with its own field, all locking on this database object.
    if (_backedUpDao != null) {
      return _backedUpDao;
    } else {
      synchronized(this) {
        if(_backedUpDao == null) {
          _backedUpDao = new BackedUpDao_Impl(this);
        }
        return _backedUpDao;
      }
    }
  }

  @Override
  public DeviceIdentityDao deviceIdentityDao() {
    if (_deviceIdentityDao != null) {
      return _deviceIdentityDao;
    } else {
      synchronized(this) {
        if(_deviceIdentityDao == null) {
          // The implementation is given this database, so its queries and transactions go through
          // this instance's open helper.
          _deviceIdentityDao = new DeviceIdentityDao_Impl(this);
        }
        return _deviceIdentityDao;
      }
    }
  }

  @Override
  public FavoriteDao favoriteDao() {
    if (_favoriteDao != null) {
      return _favoriteDao;
    } else {
      synchronized(this) {
        if(_favoriteDao == null) {
          _favoriteDao = new FavoriteDao_Impl(this);
        }
        return _favoriteDao;
      }
    }
  }

  @Override
  public FavoriteSyncQueueDao favoriteSyncQueueDao() {
    if (_favoriteSyncQueueDao != null) {
      return _favoriteSyncQueueDao;
    } else {
      // Taking the lock only on the first calls keeps later calls to a lock-free volatile read.
      synchronized(this) {
        if(_favoriteSyncQueueDao == null) {
          _favoriteSyncQueueDao = new FavoriteSyncQueueDao_Impl(this);
        }
        return _favoriteSyncQueueDao;
      }
    }
  }

  @Override
  public FolderAliasDao folderAliasDao() {
    if (_folderAliasDao != null) {
      return _folderAliasDao;
    } else {
      synchronized(this) {
        if(_folderAliasDao == null) {
          _folderAliasDao = new FolderAliasDao_Impl(this);
        }
        return _folderAliasDao;
      }
    }
  }

  @Override
  public FolderMediaDao folderMediaDao() {
    if (_folderMediaDao != null) {
      return _folderMediaDao;
    } else {
      // Because all getters share the lock on this object, two different DAOs being created at
      // once wait for each other briefly; after creation the lock is never taken again.
      synchronized(this) {
        if(_folderMediaDao == null) {
          _folderMediaDao = new FolderMediaDao_Impl(this);
        }
        return _folderMediaDao;
      }
    }
  }

  @Override
  public MemoryFolderDao memoryFolderDao() {
    if (_memoryFolderDao != null) {
      return _memoryFolderDao;
    } else {
      synchronized(this) {
        if(_memoryFolderDao == null) {
          _memoryFolderDao = new MemoryFolderDao_Impl(this);
        }
        return _memoryFolderDao;
      }
    }
  }

  @Override
  public MemoryFolderQueueDao memoryFolderQueueDao() {
    if (_memoryFolderQueueDao != null) {
      return _memoryFolderQueueDao;
    } else {
      synchronized(this) {
        if(_memoryFolderQueueDao == null) {
          _memoryFolderQueueDao = new MemoryFolderQueueDao_Impl(this);
        }
        return _memoryFolderQueueDao;
      }
    }
  }

  @Override
  public OfflineCacheDao offlineCacheDao() {
    if (_offlineCacheDao != null) {
      return _offlineCacheDao;
    } else {
      synchronized(this) {
        if(_offlineCacheDao == null) {
          // The instance stored here is the one every later caller receives for the life of this
          // database object.
          _offlineCacheDao = new OfflineCacheDao_Impl(this);
        }
        return _offlineCacheDao;
      }
    }
  }

  @Override
  public OfflineCacheQueueDao offlineCacheQueueDao() {
    if (_offlineCacheQueueDao != null) {
      return _offlineCacheQueueDao;
    } else {
      synchronized(this) {
        if(_offlineCacheQueueDao == null) {
          // Same lazy pattern as the getters above; a second thread waiting on the lock finds the
          // field set and returns the DAO the first thread built.
          _offlineCacheQueueDao = new OfflineCacheQueueDao_Impl(this);
        }
        return _offlineCacheQueueDao;
      }
    }
  }
}
