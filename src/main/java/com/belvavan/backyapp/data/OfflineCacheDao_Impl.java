/*
 * Keeps the offline_cache manifest, one row per cached variant of a file in a folder, looked up by
 * folder, filename and variant. Reads and writes are plain blocking calls on the caller's thread.
 * Each blocking call first asserts it is not inside a suspending transaction, and each write wraps
 * its single statement in its own transaction. Three read-only Flows re-run their query whenever
 * Room reports a change to offline_cache, so the total size and per-folder counts stay current.
 * The per-folder aggregates relabel the empty folder name as 'zzzRoot' and count files through
 * their thumb_viewer or video proxy rows.
 */
package com.belvavan.backyapp.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

/**
 * Blocking and Flow access to the offline_cache manifest. The blocking calls run on the caller's
 * thread, which must not be inside a suspending transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineCacheDao_Impl implements OfflineCacheDao {
  // Database shared by every call; it also owns the reusable statements below.
  private final RoomDatabase db;

  // Binds one entry to the replacing insert that upsert uses.
  private final EntityInsertionAdapter<OfflineCacheEntry> insertionAdapter;

  // Reusable deletes of decreasing precision: one variant, every variant of a file, a whole
  // folder, everything. Each is acquired per call and released in a finally.
  private final SharedSQLiteStatement deleteVariantStatement;

  private final SharedSQLiteStatement deleteFileStatement;

  private final SharedSQLiteStatement deleteFolderStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  // Only supplies SQL text; nothing runs against the database here.
  public OfflineCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<OfflineCacheEntry>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE deletes any row that clashes on a uniqueness constraint and inserts the new
        // one, which lets upsert overwrite an existing entry without a prior delete.
        return "INSERT OR REPLACE INTO `offline_cache` (`albumName`,`filename`,`variant`,`mediaKind`,`localPath`,`sizeBytes`,`cachedAtMs`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OfflineCacheEntry entity) {
        // Properties map to differently named columns: folder to albumName, mediaType to
        // mediaKind, bytes to sizeBytes. All seven are bound as non-null values.
        statement.bindString(1, entity.getFolder());
        statement.bindString(2, entity.getFilename());
        statement.bindString(3, entity.getVariant());
        statement.bindString(4, entity.getMediaType());
        statement.bindString(5, entity.getLocalPath());
        statement.bindLong(6, entity.getBytes());
        statement.bindLong(7, entity.getCachedAtMs());
      }
    };
    this.deleteVariantStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM offline_cache WHERE albumName = ? AND filename = ? AND variant = ?";
        return _query;
      }
    };
    this.deleteFileStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM offline_cache WHERE albumName = ? AND filename = ?";
        return _query;
      }
    };
    this.deleteFolderStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM offline_cache WHERE albumName = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM offline_cache";
        return _query;
      }
    };
  }

  // No type converters are used by this manifest.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  @NonNull
  public List<OfflineCacheEntry> byFolder(@NonNull final String folder) {
    // Returns every variant of every file in the folder; the root folder is matched by its stored
    // empty name, not by 'zzzRoot'.
    final String _sql = "SELECT * FROM offline_cache WHERE albumName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, folder);
    // Throws if called from within a suspending Room transaction, so these blocking calls must be
    // made outside one.
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
      final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
      // A folder with no rows gives an empty list, never null.
      final List<OfflineCacheEntry> _result = new ArrayList<OfflineCacheEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineCacheEntry _item;
        final String _tmpFolder;
        _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        final String _tmpVariant;
        _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final long _tmpBytes;
        _tmpBytes = _cursor.getLong(_cursorIndexOfBytes);
        final long _tmpCachedAtMs;
        _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
        // Constructor arguments follow the same column order as the insert binding.
        _item = new OfflineCacheEntry(_tmpFolder,_tmpFilename,_tmpVariant,_tmpMediaType,_tmpLocalPath,_tmpBytes,_tmpCachedAtMs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public OfflineCacheEntry get(@NonNull final String folder,
      @NonNull final String filename,
      @NonNull final String variant) {
    // LIMIT 1 stops at the first match; no match leaves the cursor empty and the method returns
    // null.
    final String _sql = "SELECT * FROM offline_cache WHERE albumName = ? AND filename = ? AND variant = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, folder);
    _argIndex++;
    _statement.bindString(_argIndex, filename);
    _argIndex++;
    _statement.bindString(_argIndex, variant);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
      final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
      final OfflineCacheEntry _result;
      // Only the first row is mapped.
      if (_cursor.moveToFirst()) {
        final String _tmpFolder;
        _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        final String _tmpVariant;
        _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final long _tmpBytes;
        _tmpBytes = _cursor.getLong(_cursorIndexOfBytes);
        final long _tmpCachedAtMs;
        _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
        _result = new OfflineCacheEntry(_tmpFolder,_tmpFilename,_tmpVariant,_tmpMediaType,_tmpLocalPath,_tmpBytes,_tmpCachedAtMs);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean exists(@NonNull final String folder,
      @NonNull final String filename,
      @NonNull final String variant) {
    // EXISTS yields a single 0 or 1, so the NULL and empty-cursor branches below only guard and
    // both end in false.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM offline_cache WHERE albumName = ? AND filename = ? AND variant = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, folder);
    _argIndex++;
    _statement.bindString(_argIndex, filename);
    _argIndex++;
    _statement.bindString(_argIndex, variant);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Boolean _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        // Maps the integer to a boolean: 1 gives true, while 0 or NULL gives false.
        _result = _tmp != null && _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void upsert(@NonNull final OfflineCacheEntry entry) {
    // The insert runs in its own transaction; if it throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapter.insert(entry);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteVariant(@NonNull final String folder,
      @NonNull final String filename,
      @NonNull final String variant) {
    db.assertNotSuspendingTransaction();
    // Arguments are bound in WHERE-clause order; deleting a variant that is not recorded changes
    // nothing.
    final SupportSQLiteStatement _stmt = deleteVariantStatement.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, folder);
    _argIndex++;
    _stmt.bindString(_argIndex, filename);
    _argIndex++;
    _stmt.bindString(_argIndex, variant);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      deleteVariantStatement.release(_stmt);
    }
  }

  @Override
  public void deleteFile(@NonNull final String folder,
      @NonNull final String filename) {
    db.assertNotSuspendingTransaction();
    // Removes every variant recorded for one file and leaves other files in the folder.
    final SupportSQLiteStatement _stmt = deleteFileStatement.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, folder);
    _argIndex++;
    _stmt.bindString(_argIndex, filename);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      deleteFileStatement.release(_stmt);
    }
  }

  @Override
  public void deleteFolder(@NonNull final String folder) {
    db.assertNotSuspendingTransaction();
    // Passing the empty name clears the root folder's entries.
    final SupportSQLiteStatement _stmt = deleteFolderStatement.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, folder);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      deleteFolderStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    // Empties the manifest table; only rows are deleted and no file at any localPath is touched
    // here.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public long totalBytes() {
    // SUM over zero rows is NULL; COALESCE turns an empty manifest into 0.
    final String _sql = "SELECT COALESCE(SUM(sizeBytes), 0) FROM offline_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Long _result;
      // The aggregate always returns one row, so the else branch is a fallback to 0.
      if (_cursor.moveToFirst()) {
        final long _tmp;
        _tmp = _cursor.getLong(0);
        _result = _tmp;
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<Long> totalBytesFlow() {
    final String _sql = "SELECT COALESCE(SUM(sizeBytes), 0) FROM offline_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The flow runs call again each time Room invalidates offline_cache, emitting a fresh total
    // after any upsert or delete; false means the query runs outside a transaction.
    return CoroutinesRoom.createFlow(db, false, new String[]{"offline_cache"}, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // The same query object serves every emission, so only the cursor is closed per run.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final long _tmp;
            _tmp = _cursor.getLong(0);
            _result = _tmp;
          } else {
            _result = 0L;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only when the callable is finalized, because every re-run of the flow needs the
        // query.
        _statement.release();
      }
    });
  }

  @Override
  public int totalCount() {
    // Counts variant rows, not distinct files; COUNT(*) always returns one row.
    final String _sql = "SELECT COUNT(*) FROM offline_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp;
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<OfflineCacheEntry> all() {
    // Loads the whole manifest into memory, in no defined order since the query has no ORDER BY.
    final String _sql = "SELECT * FROM offline_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfVariant = CursorUtil.getColumnIndexOrThrow(_cursor, "variant");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaKind");
      final int _cursorIndexOfLocalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "localPath");
      final int _cursorIndexOfBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "sizeBytes");
      final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
      final List<OfflineCacheEntry> _result = new ArrayList<OfflineCacheEntry>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineCacheEntry _item;
        final String _tmpFolder;
        _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        final String _tmpVariant;
        _tmpVariant = _cursor.getString(_cursorIndexOfVariant);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        final String _tmpLocalPath;
        _tmpLocalPath = _cursor.getString(_cursorIndexOfLocalPath);
        final long _tmpBytes;
        _tmpBytes = _cursor.getLong(_cursorIndexOfBytes);
        final long _tmpCachedAtMs;
        _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
        _item = new OfflineCacheEntry(_tmpFolder,_tmpFilename,_tmpVariant,_tmpMediaType,_tmpLocalPath,_tmpBytes,_tmpCachedAtMs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<OfflineCacheBucketStats> bucketStats() {
    // Groups by folder, with the empty root name relabelled 'zzzRoot'. photoCount and videoCount
    // count only thumb_viewer rows of that media kind, while bytes sums every variant. For
    // example, a folder holding a photo's thumb_viewer and one other variant, plus a video's
    // thumb_viewer and video_proxy, gives photoCount 1, videoCount 1 and bytes equal to all four
    // sizes added together. Folders come back largest first.
    final String _sql = "\n"
                + "        SELECT\n"
                + "            CASE\n"
                + "                WHEN albumName = '' THEN 'zzzRoot'\n"
                + "                ELSE albumName\n"
                + "            END AS folder,\n"
                + "            SUM(CASE WHEN variant = 'thumb_viewer' AND mediaKind = 'photo' THEN 1 ELSE 0 END) AS photoCount,\n"
                + "            SUM(CASE WHEN variant = 'thumb_viewer' AND mediaKind = 'video' THEN 1 ELSE 0 END) AS videoCount,\n"
                + "            SUM(sizeBytes) AS bytes\n"
                + "        FROM offline_cache\n"
                + "        GROUP BY folder\n"
                + "        ORDER BY bytes DESC\n"
                + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfPhotoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photoCount");
      final int _cursorIndexOfVideoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "videoCount");
      final int _cursorIndexOfBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "bytes");
      // A folder appears only if it has at least one row; its counts are 0 when none of its rows
      // is a thumb_viewer.
      final List<OfflineCacheBucketStats> _result = new ArrayList<OfflineCacheBucketStats>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineCacheBucketStats _item;
        final String _tmpFolder;
        _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        final int _tmpPhotoCount;
        // Every group has at least one row, so the SUM of the CASE expressions is a number, never
        // NULL.
        _tmpPhotoCount = _cursor.getInt(_cursorIndexOfPhotoCount);
        final int _tmpVideoCount;
        _tmpVideoCount = _cursor.getInt(_cursorIndexOfVideoCount);
        final long _tmpBytes;
        _tmpBytes = _cursor.getLong(_cursorIndexOfBytes);
        _item = new OfflineCacheBucketStats(_tmpFolder,_tmpPhotoCount,_tmpVideoCount,_tmpBytes);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @NonNull
  public List<OfflineCacheFolderThumbCount> folderThumbCounts() {
    // Uses the same grouping and thumb_viewer counting as bucketStats, but without byte totals or
    // ORDER BY, so rows come back in no defined order.
    final String _sql = "\n"
                + "        SELECT\n"
                + "            CASE\n"
                + "                WHEN albumName = '' THEN 'zzzRoot'\n"
                + "                ELSE albumName\n"
                + "            END AS folder,\n"
                + "            SUM(CASE WHEN variant = 'thumb_viewer' AND mediaKind = 'photo' THEN 1 ELSE 0 END) AS photoThumbs,\n"
                + "            SUM(CASE WHEN variant = 'thumb_viewer' AND mediaKind = 'video' THEN 1 ELSE 0 END) AS videoThumbs\n"
                + "        FROM offline_cache\n"
                + "        GROUP BY folder\n"
                + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfPhotoThumbs = CursorUtil.getColumnIndexOrThrow(_cursor, "photoThumbs");
      final int _cursorIndexOfVideoThumbs = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbs");
      final List<OfflineCacheFolderThumbCount> _result = new ArrayList<OfflineCacheFolderThumbCount>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineCacheFolderThumbCount _item;
        final String _tmpFolder;
        _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        final int _tmpPhotoThumbs;
        _tmpPhotoThumbs = _cursor.getInt(_cursorIndexOfPhotoThumbs);
        final int _tmpVideoThumbs;
        _tmpVideoThumbs = _cursor.getInt(_cursorIndexOfVideoThumbs);
        _item = new OfflineCacheFolderThumbCount(_tmpFolder,_tmpPhotoThumbs,_tmpVideoThumbs);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<OfflineCacheFolderThumbCount>> folderThumbCountsFlow() {
    // Same query as folderThumbCounts, emitted again on every offline_cache change.
    final String _sql = "\n"
                + "        SELECT\n"
                + "            CASE\n"
                + "                WHEN albumName = '' THEN 'zzzRoot'\n"
                + "                ELSE albumName\n"
                + "            END AS folder,\n"
                + "            SUM(CASE WHEN variant = 'thumb_viewer' AND mediaKind = 'photo' THEN 1 ELSE 0 END) AS photoThumbs,\n"
                + "            SUM(CASE WHEN variant = 'thumb_viewer' AND mediaKind = 'video' THEN 1 ELSE 0 END) AS videoThumbs\n"
                + "        FROM offline_cache\n"
                + "        GROUP BY folder\n"
                + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs whenever offline_cache is invalidated; the query is kept for all runs and released
    // only at finalize.
    return CoroutinesRoom.createFlow(db, false, new String[]{"offline_cache"}, new Callable<List<OfflineCacheFolderThumbCount>>() {
      @Override
      @NonNull
      public List<OfflineCacheFolderThumbCount> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfPhotoThumbs = CursorUtil.getColumnIndexOrThrow(_cursor, "photoThumbs");
          final int _cursorIndexOfVideoThumbs = CursorUtil.getColumnIndexOrThrow(_cursor, "videoThumbs");
          final List<OfflineCacheFolderThumbCount> _result = new ArrayList<OfflineCacheFolderThumbCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OfflineCacheFolderThumbCount _item;
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final int _tmpPhotoThumbs;
            _tmpPhotoThumbs = _cursor.getInt(_cursorIndexOfPhotoThumbs);
            final int _tmpVideoThumbs;
            _tmpVideoThumbs = _cursor.getInt(_cursorIndexOfVideoThumbs);
            _item = new OfflineCacheFolderThumbCount(_tmpFolder,_tmpPhotoThumbs,_tmpVideoThumbs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  @NonNull
  public List<OfflineCacheFolderPlayableVideoCount> folderPlayableVideoCounts() {
    // Per folder, counts distinct filenames that have a video_proxy or video_tinyproxy row of kind
    // video, so a video cached in both variants counts once. For example, clip1 with both variants
    // and clip2 with only video_tinyproxy give playableVideoCount 2. WHERE filters rows before
    // grouping, so a folder with no playable video is absent rather than reported as 0.
    final String _sql = "\n"
                + "        SELECT\n"
                + "            CASE\n"
                + "                WHEN albumName = '' THEN 'zzzRoot'\n"
                + "                ELSE albumName\n"
                + "            END AS folder,\n"
                + "            COUNT(DISTINCT filename) AS playableVideoCount\n"
                + "        FROM offline_cache\n"
                + "        WHERE mediaKind = 'video' AND variant IN ('video_proxy', 'video_tinyproxy')\n"
                + "        GROUP BY folder\n"
                + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfPlayableVideoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "playableVideoCount");
      final List<OfflineCacheFolderPlayableVideoCount> _result = new ArrayList<OfflineCacheFolderPlayableVideoCount>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineCacheFolderPlayableVideoCount _item;
        final String _tmpFolder;
        _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        final int _tmpPlayableVideoCount;
        _tmpPlayableVideoCount = _cursor.getInt(_cursorIndexOfPlayableVideoCount);
        _item = new OfflineCacheFolderPlayableVideoCount(_tmpFolder,_tmpPlayableVideoCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Flow<List<OfflineCacheFolderPlayableVideoCount>> folderPlayableVideoCountsFlow() {
    // Same query as folderPlayableVideoCounts, emitted again whenever offline_cache changes.
    final String _sql = "\n"
                + "        SELECT\n"
                + "            CASE\n"
                + "                WHEN albumName = '' THEN 'zzzRoot'\n"
                + "                ELSE albumName\n"
                + "            END AS folder,\n"
                + "            COUNT(DISTINCT filename) AS playableVideoCount\n"
                + "        FROM offline_cache\n"
                + "        WHERE mediaKind = 'video' AND variant IN ('video_proxy', 'video_tinyproxy')\n"
                + "        GROUP BY folder\n"
                + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[]{"offline_cache"}, new Callable<List<OfflineCacheFolderPlayableVideoCount>>() {
      @Override
      @NonNull
      public List<OfflineCacheFolderPlayableVideoCount> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfPlayableVideoCount = CursorUtil.getColumnIndexOrThrow(_cursor, "playableVideoCount");
          final List<OfflineCacheFolderPlayableVideoCount> _result = new ArrayList<OfflineCacheFolderPlayableVideoCount>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final OfflineCacheFolderPlayableVideoCount _item;
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final int _tmpPlayableVideoCount;
            _tmpPlayableVideoCount = _cursor.getInt(_cursorIndexOfPlayableVideoCount);
            _item = new OfflineCacheFolderPlayableVideoCount(_tmpFolder,_tmpPlayableVideoCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the query stays open for later emissions.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released when the callable is finalized, after the flow no longer uses it.
        _statement.release();
      }
    });
  }
}
