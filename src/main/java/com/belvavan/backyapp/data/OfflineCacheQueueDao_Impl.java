/*
 * Implements the offline cache queue's data access on a Room database, where each row is found by
 * its folder and filename and rows are taken in order of enqueuedAtMs. enqueueIfAbsent adds a row,
 * peek returns the oldest row, get looks up one row, bumpAttempts counts a retry, delete and
 * deleteAll remove rows, and size counts them. Each write takes a shared compiled statement and
 * runs in its own transaction. Each read takes a pooled query and returns it in a finally block.
 * Every call blocks the caller's thread and must not run inside a suspending Room transaction.
 */
package com.belvavan.backyapp.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Blocking access to offline_cache_queue, the files waiting to be cached. Calls run on the
 * caller's thread.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineCacheQueueDao_Impl implements OfflineCacheQueueDao {
  private final RoomDatabase db;

  // Builds and binds the insert statement for enqueueIfAbsent, and reuses that compiled statement
  // across calls.
  private final EntityInsertionAdapter<OfflineCacheQueueEntity> insertionAdapter;

  // These three shared statements are compiled once. Each call borrows one with acquire, which
  // must be paired with release even when execution throws.
  private final SharedSQLiteStatement bumpAttemptsStatement;

  private final SharedSQLiteStatement deleteStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public OfflineCacheQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<OfflineCacheQueueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Under OR IGNORE, a row that would break a key or uniqueness constraint of the table is
        // skipped instead of replacing the stored row. The existing attempts and enqueuedAtMs then
        // stay as they were.
        return "INSERT OR IGNORE INTO `offline_cache_queue` (`folder`,`filename`,`mediaType`,`attempts`,`enqueuedAtMs`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OfflineCacheQueueEntity entity) {
        // The bind positions 1 to 5 must follow the column list in createQuery. Reordering either
        // side without the other would store values in the wrong columns.
        statement.bindString(1, entity.getFolder());
        statement.bindString(2, entity.getFilename());
        statement.bindString(3, entity.getMediaType());
        statement.bindLong(4, entity.getAttempts());
        statement.bindLong(5, entity.getEnqueuedAtMs());
      }
    };
    this.bumpAttemptsStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE offline_cache_queue SET attempts = attempts + 1 WHERE folder = ? AND filename = ?";
        return _query;
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM offline_cache_queue WHERE folder = ? AND filename = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM offline_cache_queue";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every column maps straight to a String, int or long.
    return Collections.emptyList();
  }

  @Override
  public long enqueueIfAbsent(@NonNull final OfflineCacheQueueEntity entry) {
    // With OR IGNORE, insertAndReturnId gives the new row id, or -1 when SQLite skipped the row
    // because it was already present.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      final long _result = insertionAdapter.insertAndReturnId(entry);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  @Nullable
  public OfflineCacheQueueEntity peek() {
    // Returns the row enqueued earliest. For example, with rows at 1000 and 2000 ms, the 1000 ms
    // row comes back. Rows with equal times come back in no defined order.
    final String _sql = "SELECT * FROM offline_cache_queue ORDER BY enqueuedAtMs ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column indexes are looked up by name, because SELECT * does not fix their order. The
      // lookup throws if a column is missing from the table.
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
      final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
      final int _cursorIndexOfEnqueuedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "enqueuedAtMs");
      final OfflineCacheQueueEntity _result;
      // An empty queue makes moveToFirst false, so peek returns null rather than throwing.
      if (_cursor.moveToFirst()) {
        final String _tmpFolder;
        _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        final int _tmpAttempts;
        _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
        final long _tmpEnqueuedAtMs;
        _tmpEnqueuedAtMs = _cursor.getLong(_cursorIndexOfEnqueuedAtMs);
        _result = new OfflineCacheQueueEntity(_tmpFolder,_tmpFilename,_tmpMediaType,_tmpAttempts,_tmpEnqueuedAtMs);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query must both happen. After release,
      // _statement belongs to the pool and must not be touched.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  @Nullable
  public OfflineCacheQueueEntity get(@NonNull final String folder,
      @NonNull final String filename) {
    // Matches on both folder and filename. LIMIT 1 stops at the first hit, so get returns null
    // when there is no match.
    final String _sql = "SELECT * FROM offline_cache_queue WHERE folder = ? AND filename = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Folder binds to the first placeholder and filename to the second, matching the order in the
    // WHERE clause.
    _statement.bindString(_argIndex, folder);
    _argIndex++;
    _statement.bindString(_argIndex, filename);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
      final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
      final int _cursorIndexOfAttempts = CursorUtil.getColumnIndexOrThrow(_cursor, "attempts");
      final int _cursorIndexOfEnqueuedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "enqueuedAtMs");
      final OfflineCacheQueueEntity _result;
      if (_cursor.moveToFirst()) {
        final String _tmpFolder;
        _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        final String _tmpFilename;
        _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
        final String _tmpMediaType;
        _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        final int _tmpAttempts;
        _tmpAttempts = _cursor.getInt(_cursorIndexOfAttempts);
        final long _tmpEnqueuedAtMs;
        _tmpEnqueuedAtMs = _cursor.getLong(_cursorIndexOfEnqueuedAtMs);
        _result = new OfflineCacheQueueEntity(_tmpFolder,_tmpFilename,_tmpMediaType,_tmpAttempts,_tmpEnqueuedAtMs);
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
  public void bumpAttempts(@NonNull final String folder,
      @NonNull final String filename) {
    // Fails fast when called from inside a coroutine transaction, where this blocking write could
    // deadlock or run on the wrong connection.
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = bumpAttemptsStatement.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, folder);
    _argIndex++;
    _stmt.bindString(_argIndex, filename);
    try {
      db.beginTransaction();
      try {
        // Updates no row when the pair is not queued. The affected-row count is discarded, so the
        // caller cannot tell a miss from a hit.
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      // The release sits in the outer finally, so the shared statement returns to its holder even
      // if beginTransaction itself throws.
      bumpAttemptsStatement.release(_stmt);
    }
  }

  @Override
  public void delete(@NonNull final String folder,
      @NonNull final String filename) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteStatement.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, folder);
    _argIndex++;
    _stmt.bindString(_argIndex, filename);
    try {
      db.beginTransaction();
      try {
        // Deleting a pair that is not queued changes nothing and raises no error.
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      deleteStatement.release(_stmt);
    }
  }

  @Override
  public int size() {
    final String _sql = "SELECT COUNT(*) FROM offline_cache_queue";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final Integer _result;
      // COUNT(*) always yields exactly one row, so an empty table reads 0 from getInt and the else
      // branch is a fallback only.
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
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    try {
      db.beginTransaction();
      try {
        // Clears every queued row in a single statement, so attempts counts and enqueue times are
        // lost as well.
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      deleteAllStatement.release(_stmt);
    }
  }
}
