/*
 * Implements the backed-up-media DAO on Room. Every write and one-shot read is a suspending call
 * that CoroutinesRoom.execute runs off the caller's thread, and observeAll returns a Flow that
 * re-runs its query whenever the backed_up_media table changes. Writes use statements compiled
 * once in the constructor and reused through acquire and release, each wrapped in its own
 * transaction. Reads take a pooled RoomSQLiteQuery, bind their arguments before the work is
 * scheduled, and map cursor columns by name into BackedUpMedia objects. Rows are looked up by
 * mediaId, serverId or filename and ordered newest first by backedUpAt, which trimToMax uses to
 * drop older rows.
 */
package com.belvavan.backyapp.data;

import android.database.Cursor;
import android.os.CancellationSignal;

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

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BackedUpDao_Impl implements BackedUpDao {
  // Shared Room database; every statement below is created against it, and every call runs its
  // work through it.
  private final RoomDatabase db;

  // Writes all seven columns with INSERT OR REPLACE, so inserting an entity whose key conflicts
  // with a stored row overwrites that row instead of failing.
  private final EntityInsertionAdapter<BackedUpMedia> insertionAdapter;

  // Each delete statement is compiled once, handed out by acquire and returned by release, so
  // repeated calls reuse one prepared statement instead of recompiling the SQL.
  private final SharedSQLiteStatement deleteByMediaIdStatement;

  private final SharedSQLiteStatement deleteByServerIdStatement;

  private final SharedSQLiteStatement deleteByFilenameStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  // Holds the trimming DELETE; its single parameter is the zero-based OFFSET into the newest-first
  // ordering of backedUpAt.
  private final SharedSQLiteStatement trimToMaxStatement;

  public BackedUpDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    // The adapter prepares the INSERT once and fills it for each entity through bind below; insert
    // and insertAll both go through it.
    this.insertionAdapter = new EntityInsertionAdapter<BackedUpMedia>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `backed_up_media` (`serverId`,`mediaId`,`desktopUrl`,`filename`,`backedUpAt`,`originalDateAdded`,`durationMs`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BackedUpMedia entity) {
        // Parameter positions are 1-based and must follow the column order in createQuery;
        // swapping two lines would store values in the wrong columns.
        statement.bindLong(1, entity.getServerId());
        statement.bindLong(2, entity.getMediaId());
        statement.bindString(3, entity.getDesktopUrl());
        statement.bindString(4, entity.getFilename());
        statement.bindLong(5, entity.getBackedUpAt());
        statement.bindLong(6, entity.getOriginalDateAdded());
        statement.bindLong(7, entity.getDurationMs());
      }
    };
    this.deleteByMediaIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM backed_up_media WHERE mediaId = ?";
        return _query;
      }
    };
    this.deleteByServerIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM backed_up_media WHERE serverId = ?";
        return _query;
      }
    };
    this.deleteByFilenameStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM backed_up_media WHERE filename = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM backed_up_media";
        return _query;
      }
    };
    // Deletes entries older than the one at position maxCount when ordered newest first.
    this.trimToMaxStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Example with maxCount 3 and backedUpAt values 50, 40, 30, 20, 10: OFFSET 3 skips 50, 40
        // and 30 and selects 20, so only the row at 10 is deleted and four rows stay. Rows tied
        // with the selected timestamp are kept too. When the table has maxCount rows or fewer, the
        // subquery yields NULL, the comparison is never true and nothing is deleted.
        final String _query = "\n"
                + "        DELETE FROM backed_up_media WHERE backedUpAt < (\n"
                + "            SELECT backedUpAt FROM backed_up_media ORDER BY backedUpAt DESC LIMIT 1 OFFSET ?\n"
                + "        )\n"
                + "    ";
        return _query;
      }
    };
  }

  // Empty because every mapped column is a long or a String that Room binds and reads directly,
  // with no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insert(@NonNull final BackedUpMedia media,
      @NonNull final Continuation<? super Unit> $completion) {
    // The true flag makes Room run the callable in its transaction context off the caller's
    // thread, and the coroutine suspends until the callable returns.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The explicit transaction makes the write all-or-nothing: endTransaction in finally rolls
        // back if insert throws before setTransactionSuccessful is reached.
        db.beginTransaction();
        try {
          insertionAdapter.insert(media);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAll(@NonNull final List<BackedUpMedia> media,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The adapter inserts the entities one by one inside this single transaction, so a
          // failure part-way leaves none of the list stored; an empty list commits with no change.
          insertionAdapter.insert(media);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByMediaId(final long mediaId,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction opens, and the outer finally returns it to
        // the shared slot even when execution or the transaction fails, so later calls can reuse
        // it.
        final SupportSQLiteStatement _stmt = deleteByMediaIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, mediaId);
        try {
          db.beginTransaction();
          try {
            // The affected-row count is discarded, so deleting a mediaId that has no row completes
            // without error.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteByMediaIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByServerId(final long serverId,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, transact and release sequence as deleteByMediaId, matching on
        // serverId instead.
        final SupportSQLiteStatement _stmt = deleteByServerIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, serverId);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteByServerIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByFilename(@NonNull final String filename,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteByFilenameStatement.acquire();
        int _argIndex = 1;
        // The filename is bound as text, so only rows whose filename equals it under SQLite's
        // comparison for that column are removed.
        _stmt.bindString(_argIndex, filename);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteByFilenameStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(@NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Nothing to bind, so the statement runs as acquired and clears every row in
        // backed_up_media.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteAllStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object trimToMax(final int maxCount,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = trimToMaxStatement.acquire();
        int _argIndex = 1;
        // maxCount becomes the OFFSET, the number of newest rows skipped before the cutoff row is
        // picked; with 0 the cutoff is the newest row, and only rows sharing its timestamp
        // survive.
        _stmt.bindLong(_argIndex, maxCount);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          trimToMaxStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row, so the else branch returning 0 only guards against
    // an empty cursor.
    final String _sql = "SELECT COUNT(*) FROM backed_up_media";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal lets Room abort the running query if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The false argument reads the cursor directly rather than copying it first, so the cursor
        // must be closed in the finally block below.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _item;
            _item = _cursor.getInt(0);
            _result = _item;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          // Returns the pooled query object for reuse by later acquire calls; this is safe here
          // because the query runs only once.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object isBackedUp(final long mediaId,
      @NonNull final Continuation<? super Boolean> $completion) {
    // Selects the constant 1 for at most one matching row, so existence is tested without reading
    // any stored column.
    final String _sql = "SELECT 1 FROM backed_up_media WHERE mediaId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, mediaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @Nullable
      public Boolean call() throws Exception {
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
            // A matching row yields 1, which maps to true; when no row matches, the result is
            // null, not false, so the method only ever produces true or null.
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByMediaId(final long mediaId,
      @NonNull final Continuation<? super BackedUpMedia> $completion) {
    final String _sql = "SELECT * FROM backed_up_media WHERE mediaId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, mediaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<BackedUpMedia>() {
      @Override
      @Nullable
      public BackedUpMedia call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column indexes are looked up by name before any row is read, so the mapping does not
          // depend on the column order of SELECT *; a missing column throws.
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
          final int _cursorIndexOfDesktopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "desktopUrl");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfBackedUpAt = CursorUtil.getColumnIndexOrThrow(_cursor, "backedUpAt");
          final int _cursorIndexOfOriginalDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "originalDateAdded");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final BackedUpMedia _result;
          if (_cursor.moveToFirst()) {
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            final long _tmpMediaId;
            _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
            final String _tmpDesktopUrl;
            // desktopUrl is the one column read with an explicit null check, so a stored NULL
            // reaches BackedUpMedia as null.
            if (_cursor.isNull(_cursorIndexOfDesktopUrl)) {
              _tmpDesktopUrl = null;
            } else {
              _tmpDesktopUrl = _cursor.getString(_cursorIndexOfDesktopUrl);
            }
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final long _tmpBackedUpAt;
            _tmpBackedUpAt = _cursor.getLong(_cursorIndexOfBackedUpAt);
            final long _tmpOriginalDateAdded;
            _tmpOriginalDateAdded = _cursor.getLong(_cursorIndexOfOriginalDateAdded);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            // Only the first row is mapped; LIMIT 1 allows at most one, and no match leaves the
            // result null.
            _result = new BackedUpMedia(_tmpServerId,_tmpMediaId,_tmpDesktopUrl,_tmpFilename,_tmpBackedUpAt,_tmpOriginalDateAdded,_tmpDurationMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getFilenameByMediaId(final long mediaId,
      @NonNull final Continuation<? super String> $completion) {
    // Reads just the filename column; the result is null both when no row has this mediaId and
    // when the stored filename is NULL.
    final String _sql = "SELECT filename FROM backed_up_media WHERE mediaId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, mediaId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<BackedUpMedia>> observeAll() {
    final String _sql = "SELECT * FROM backed_up_media ORDER BY backedUpAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells Room which table's changes re-run this callable, so every insert,
    // delete or trim emits a fresh newest-first list.
    return CoroutinesRoom.createFlow(db, false, new String[]{"backed_up_media"}, new Callable<List<BackedUpMedia>>() {
      @Override
      @NonNull
      public List<BackedUpMedia> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
          final int _cursorIndexOfDesktopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "desktopUrl");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfBackedUpAt = CursorUtil.getColumnIndexOrThrow(_cursor, "backedUpAt");
          final int _cursorIndexOfOriginalDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "originalDateAdded");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          // Presizing with getCount avoids list growth; an empty table yields an empty list, never
          // null.
          final List<BackedUpMedia> _result = new ArrayList<BackedUpMedia>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row in the ORDER BY
          // backedUpAt DESC order.
          while (_cursor.moveToNext()) {
            final BackedUpMedia _item;
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            final long _tmpMediaId;
            _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
            final String _tmpDesktopUrl;
            if (_cursor.isNull(_cursorIndexOfDesktopUrl)) {
              _tmpDesktopUrl = null;
            } else {
              _tmpDesktopUrl = _cursor.getString(_cursorIndexOfDesktopUrl);
            }
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final long _tmpBackedUpAt;
            _tmpBackedUpAt = _cursor.getLong(_cursorIndexOfBackedUpAt);
            final long _tmpOriginalDateAdded;
            _tmpOriginalDateAdded = _cursor.getLong(_cursorIndexOfOriginalDateAdded);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            _item = new BackedUpMedia(_tmpServerId,_tmpMediaId,_tmpDesktopUrl,_tmpFilename,_tmpBackedUpAt,_tmpOriginalDateAdded,_tmpDurationMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same query object is re-run for each emission, so it cannot be released after one
      // call; it goes back to the pool only when this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAll(@NonNull final Continuation<? super List<BackedUpMedia>> $completion) {
    // Same query and row mapping as observeAll, but read once, so the pooled query is released as
    // soon as the cursor closes.
    final String _sql = "SELECT * FROM backed_up_media ORDER BY backedUpAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<BackedUpMedia>>() {
      @Override
      @NonNull
      public List<BackedUpMedia> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaId");
          final int _cursorIndexOfDesktopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "desktopUrl");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfBackedUpAt = CursorUtil.getColumnIndexOrThrow(_cursor, "backedUpAt");
          final int _cursorIndexOfOriginalDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "originalDateAdded");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final List<BackedUpMedia> _result = new ArrayList<BackedUpMedia>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BackedUpMedia _item;
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            final long _tmpMediaId;
            _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
            final String _tmpDesktopUrl;
            if (_cursor.isNull(_cursorIndexOfDesktopUrl)) {
              _tmpDesktopUrl = null;
            } else {
              _tmpDesktopUrl = _cursor.getString(_cursorIndexOfDesktopUrl);
            }
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final long _tmpBackedUpAt;
            _tmpBackedUpAt = _cursor.getLong(_cursorIndexOfBackedUpAt);
            final long _tmpOriginalDateAdded;
            _tmpOriginalDateAdded = _cursor.getLong(_cursorIndexOfOriginalDateAdded);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            _item = new BackedUpMedia(_tmpServerId,_tmpMediaId,_tmpDesktopUrl,_tmpFilename,_tmpBackedUpAt,_tmpOriginalDateAdded,_tmpDurationMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }
}
