/*
 * Keeps a persistent queue of favorite changes in SQLite through Room. insert appends a row,
 * getAllOrdered reads the whole queue oldest first, getFor fetches the rows for one folder and
 * filename pair, and the three delete methods remove rows by pair, by id or all at once. Apart
 * from the static getRequiredConverters, every method takes a Kotlin Continuation and hands a
 * Callable to CoroutinesRoom.execute, which runs it off the caller's thread. Writes reuse
 * statements compiled in the constructor. Reads borrow a pooled RoomSQLiteQuery that must be
 * released after the cursor is closed.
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

/**
 * Room data access for favorite_sync_queue, the favorite adds and removes waiting to reach the
 * desktop. Every write runs in its own transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FavoriteSyncQueueDao_Impl implements FavoriteSyncQueueDao {
  // Database that every statement runs against; its begin, mark-successful and end transaction
  // calls wrap each write.
  private final RoomDatabase db;

  // Holds the compiled INSERT and binds one entity's fields into it; only insert uses it.
  private final EntityInsertionAdapter<FavoriteSyncQueueEntity> insertionAdapter;

  // Reusable DELETE for one folder and filename pair; each acquire must be matched by a release so
  // the compiled statement can be handed out again.
  private final SharedSQLiteStatement deleteForStatement;

  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  // Only builds the statement holders; each SQL string is compiled when its holder is first
  // acquired.
  public FavoriteSyncQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<FavoriteSyncQueueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL, so an entity with id 0 never stores the literal key
        // 0, while any other id is written as given; OR ABORT makes a constraint clash throw
        // instead of replacing the existing row.
        return "INSERT OR ABORT INTO `favorite_sync_queue` (`id`,`op`,`folder`,`filename`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FavoriteSyncQueueEntity entity) {
        // Bind positions must follow the column list in createQuery: 1 id, 2 op, 3 folder, 4
        // filename, 5 createdAt.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getOp());
        statement.bindString(3, entity.getFolder());
        statement.bindString(4, entity.getFilename());
        statement.bindLong(5, entity.getCreatedAt());
      }
    };
    this.deleteForStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favorite_sync_queue WHERE folder = ? AND filename = ?";
        return _query;
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favorite_sync_queue WHERE id = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM favorite_sync_queue";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps directly to a long, int or String, so no type converters are declared.
    return Collections.emptyList();
  }

  @Override
  public Object insert(@NonNull final FavoriteSyncQueueEntity row,
      @NonNull final Continuation<? super Long> $completion) {
    // The true flag sends the work to Room's transaction executor; the explicit begin and end
    // calls below still give each insert its own transaction.
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // Yields the rowid SQLite reports for the new row; if the insert throws,
          // setTransactionSuccessful is skipped and endTransaction rolls the row back.
          final Long _result = insertionAdapter.insertAndReturnId(row);
          db.setTransactionSuccessful();
          return _result;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllOrdered(@NonNull final Continuation<? super List<FavoriteSyncQueueEntity>> $completion) {
    // Oldest entry first, so changes come back in the order they were queued: rows with createdAt
    // 300, 100 and 200 are returned as 100, 200, 300. Rows with equal createdAt have no fixed
    // order between them.
    final String _sql = "SELECT * FROM favorite_sync_queue ORDER BY createdAt ASC";
    // Borrowed from Room's shared query pool, with zero bind arguments; it is released in the
    // finally below once the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<FavoriteSyncQueueEntity>>() {
      @Override
      @NonNull
      public List<FavoriteSyncQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop; a column missing from
          // the result throws rather than reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOp = CursorUtil.getColumnIndexOrThrow(_cursor, "op");
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Sized to the row count so the list never grows; an empty queue gives an empty list,
          // not null.
          final List<FavoriteSyncQueueEntity> _result = new ArrayList<FavoriteSyncQueueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FavoriteSyncQueueEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpOp;
            _tmpOp = _cursor.getInt(_cursorIndexOfOp);
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new FavoriteSyncQueueEntity(_tmpId,_tmpOp,_tmpFolder,_tmpFilename,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Returns the query object to the pool, so it must not be touched afterwards; doing this
          // in finally keeps the pool intact when reading a row throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getFor(@NonNull final String folder,
      @NonNull final String filename,
      @NonNull final Continuation<? super List<FavoriteSyncQueueEntity>> $completion) {
    // Returns a list because more than one row may match a pair; it is empty when none match.
    final String _sql = "SELECT * FROM favorite_sync_queue WHERE folder = ? AND filename = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Arguments are bound before the query is handed off, in placeholder order: folder at 1,
    // filename at 2.
    int _argIndex = 1;
    _statement.bindString(_argIndex, folder);
    _argIndex++;
    _statement.bindString(_argIndex, filename);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<FavoriteSyncQueueEntity>>() {
      @Override
      @NonNull
      public List<FavoriteSyncQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOp = CursorUtil.getColumnIndexOrThrow(_cursor, "op");
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final List<FavoriteSyncQueueEntity> _result = new ArrayList<FavoriteSyncQueueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FavoriteSyncQueueEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpOp;
            _tmpOp = _cursor.getInt(_cursorIndexOfOp);
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new FavoriteSyncQueueEntity(_tmpId,_tmpOp,_tmpFolder,_tmpFilename,_tmpCreatedAt);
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
  public Object deleteFor(@NonNull final String folder,
      @NonNull final String filename,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction opens, and the outer
        // finally releases it even when the delete throws, so the next call can reuse it.
        final SupportSQLiteStatement _stmt = deleteForStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, folder);
        _argIndex++;
        _stmt.bindString(_argIndex, filename);
        try {
          db.beginTransaction();
          try {
            // Removes every row for the pair; a pair with no rows deletes nothing and is not an
            // error.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          deleteForStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final long id,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        // The single placeholder takes the id; an id with no row deletes nothing.
        _stmt.bindLong(_argIndex, id);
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
          deleteByIdStatement.release(_stmt);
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
            // Empties the whole queue in one transaction, so readers see either all rows or none.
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
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM favorite_sync_queue";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row; the 0 branch only guards against a cursor with no
          // rows.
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
    }, $completion);
  }
}
