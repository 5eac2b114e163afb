/*
 * Implements FavoriteDao over a Room database as SQL on the favorites table, whose rows hold a
 * folder, a filename and an addedAt long. The constructor builds one insertion adapter and three
 * reusable DELETE statements once. Reads acquire a fresh RoomSQLiteQuery per call. Suspend methods
 * hand a Callable to CoroutinesRoom.execute, which resumes the Continuation with its result or
 * exception; observeAll hands its Callable to CoroutinesRoom.createFlow instead. Writes run
 * between beginTransaction and endTransaction, so a write that throws before
 * setTransactionSuccessful is rolled back.
 */
package com.belvavan.backyapp.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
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

/**
 * Room data access for the favorites table. Writes run in their own transaction through
 * CoroutinesRoom; observeAll re-runs whenever the table changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FavoriteDao_Impl implements FavoriteDao {
  private final RoomDatabase db;

  // Shared by insert and insertAll; it compiles the INSERT once and binds each Favorite into it.
  private final EntityInsertionAdapter<Favorite> insertionAdapter;

  // Each SharedSQLiteStatement holds one compiled DELETE reused across calls. A caller acquires
  // it, binds, executes and then releases it so the next caller can take it.
  private final SharedSQLiteStatement deleteStatement;

  private final SharedSQLiteStatement deleteByFolderStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public FavoriteDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<Favorite>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR IGNORE, SQLite drops a row that would break a unique or primary key constraint,
        // rather than failing the statement or replacing the stored row.
        return "INSERT OR IGNORE INTO `favorites` (`folder`,`filename`,`addedAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Favorite entity) {
        // Bind indices are 1-based and follow the column list: 1 folder, 2 filename, 3 addedAt.
        statement.bindString(1, entity.getFolder());
        statement.bindString(2, entity.getFilename());
        statement.bindLong(3, entity.getAddedAt());
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favorites WHERE folder = ? AND filename = ?";
        return _query;
      }
    };
    this.deleteByFolderStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favorites WHERE folder = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favorites";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because each column maps directly to a String or a long.
    return Collections.emptyList();
  }

  @Override
  public Flow<List<Favorite>> observeAll() {
    final String _sql = "SELECT * FROM favorites";
    // This query is acquired once and reused on each re-run of the Flow, so it is released in
    // finalize instead of after a single call.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the read is not wrapped in a transaction. The table array names what to watch
    // for changes, here only favorites.
    return CoroutinesRoom.createFlow(db, false, new String[]{"favorites"}, new Callable<List<Favorite>>() {
      @Override
      @NonNull
      public List<Favorite> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column indices are looked up by name once before the loop, so the column order of
          // SELECT * does not matter.
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          // Presizing to the row count avoids regrowth; an empty table yields an empty list, not
          // null.
          final List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Favorite _item;
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            _item = new Favorite(_tmpFolder,_tmpFilename,_tmpAddedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Runs only when the Callable is garbage-collected, because the Flow may call it again
        // after any table change.
        _statement.release();
      }
    });
  }

  @Override
  public Object countFavorite(@NonNull final String folder,
      @NonNull final String filename,
      @NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM favorites WHERE folder = ? AND filename = ?";
    // The 2 is the number of ? arguments, bound before the query runs: folder at 1, filename at 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, folder);
    _argIndex++;
    _statement.bindString(_argIndex, filename);
    // The signal lets CoroutinesRoom abort the running SQLite query if the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY yields exactly one row, so the 0 branch only covers an empty
          // cursor. A pair never saved counts 0.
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
          // This one-shot query is released after its single use, returning it to Room's shared
          // query pool.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object insert(@NonNull final Favorite favorite,
      @NonNull final Continuation<? super Unit> $completion) {
    // The true flag marks the work as transactional for CoroutinesRoom. The Callable still opens
    // the transaction itself, and endTransaction without setTransactionSuccessful rolls it back.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapter.insert(favorite);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertAll(@NonNull final List<Favorite> favorites,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The whole list goes in one transaction: if an insert throws, no row is kept, while
          // rows skipped by OR IGNORE do not abort the batch.
          insertionAdapter.insert(favorites);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(@NonNull final String folder,
      @NonNull final String filename,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Arguments are bound before the transaction starts. The outer finally returns the
        // statement even if the delete throws.
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, folder);
        _argIndex++;
        _stmt.bindString(_argIndex, filename);
        try {
          db.beginTransaction();
          try {
            // When no row matches, this succeeds and changes nothing; the affected-row count is
            // discarded.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByFolder(@NonNull final String folder,
      @NonNull final Continuation<? super List<Favorite>> $completion) {
    // Exact match on folder; a folder with no favorites yields an empty list.
    final String _sql = "SELECT * FROM favorites WHERE folder = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, folder);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<Favorite>>() {
      @Override
      @NonNull
      public List<Favorite> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Favorite _item;
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            _item = new Favorite(_tmpFolder,_tmpFilename,_tmpAddedAt);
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

  @Override
  public Object deleteByFolder(@NonNull final String folder,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteByFolderStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, folder);
        try {
          db.beginTransaction();
          try {
            // Removes each favorite whose folder equals the argument, in one statement.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteByFolderStatement.release(_stmt);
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
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        try {
          db.beginTransaction();
          try {
            // There is no WHERE clause, so every row in favorites is removed, and an observeAll
            // collector receives an empty list on its next run.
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
}
