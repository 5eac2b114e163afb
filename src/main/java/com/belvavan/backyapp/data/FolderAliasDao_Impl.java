/*
 * Stores display names for folders in SQLite through Room and reads them back either once or as a
 * live stream. upsert writes one alias, replacing any row it clashes with on a unique key, and
 * delete and deleteAll remove rows by folder or all at once. getAll and getPendingSync return
 * snapshots, the latter limited to rows whose flag was written as true. observeAll returns a Flow
 * that re-runs its query whenever folder_aliases changes, so its pooled query is held for the life
 * of that Flow instead of being released after one read.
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
 * Room data access for folder_aliases. Booleans are stored as 0 or 1.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FolderAliasDao_Impl implements FolderAliasDao {
  // Database that every statement and the Flow's table observer run against.
  private final RoomDatabase db;

  // Holds the compiled insert-or-replace used only by upsert.
  private final EntityInsertionAdapter<FolderAlias> insertionAdapter;

  // Reusable DELETE keyed by folder; acquire and release are paired in delete.
  private final SharedSQLiteStatement deleteStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public FolderAliasDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<FolderAlias>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a new alias clashing on a unique key deletes the old row and inserts
        // this one, so upsert never fails on a duplicate key.
        return "INSERT OR REPLACE INTO `folder_aliases` (`folder`,`displayName`,`pendingSync`,`updatedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FolderAlias entity) {
        // Bind positions follow the column list: 1 folder, 2 displayName, 3 pendingSync, 4
        // updatedAt.
        statement.bindString(1, entity.getFolder());
        statement.bindString(2, entity.getDisplayName());
        // true is written as 1 and false as 0, which is the value getPendingSync filters on.
        final int _tmp3 = entity.getPendingSync() ? 1 : 0;
        statement.bindLong(3, _tmp3);
        statement.bindLong(4, entity.getUpdatedAt());
      }
    };
    this.deleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM folder_aliases WHERE folder = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM folder_aliases";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a String, long or boolean handled inline, so no type converters are
    // declared.
    return Collections.emptyList();
  }

  @Override
  public Flow<List<FolderAlias>> observeAll() {
    final String _sql = "SELECT * FROM folder_aliases";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list tells Room which table's changes re-run the Callable; each write to
    // folder_aliases makes the Flow emit a fresh full list. false means reads run without a
    // transaction.
    return CoroutinesRoom.createFlow(db, false, new String[]{"folder_aliases"}, new Callable<List<FolderAlias>>() {
      @Override
      @NonNull
      public List<FolderAlias> call() throws Exception {
        // Runs again on every emission, reusing the same bound query each time.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfPendingSync = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSync");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<FolderAlias> _result = new ArrayList<FolderAlias>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FolderAlias _item;
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final boolean _tmpPendingSync;
            final int _tmp_pendingSync;
            _tmp_pendingSync = _cursor.getInt(_cursorIndexOfPendingSync);
            // Any non-zero stored value reads as true, not just 1.
            _tmpPendingSync = _tmp_pendingSync != 0;
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new FolderAlias(_tmpFolder,_tmpDisplayName,_tmpPendingSync,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the query stays bound for later emissions.
          _cursor.close();
        }
      }

      // The pooled query is returned only when this Callable is garbage collected, since the Flow
      // may re-run it at any time until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAll(@NonNull final Continuation<? super List<FolderAlias>> $completion) {
    // No ORDER BY, so rows come back in whatever order SQLite scans them.
    final String _sql = "SELECT * FROM folder_aliases";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<FolderAlias>>() {
      @Override
      @NonNull
      public List<FolderAlias> call() throws Exception {
        // Reads one snapshot; unlike observeAll, the query is released right after this single
        // run.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfPendingSync = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSync");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<FolderAlias> _result = new ArrayList<FolderAlias>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FolderAlias _item;
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final boolean _tmpPendingSync;
            final int _tmp_pendingSync;
            _tmp_pendingSync = _cursor.getInt(_cursorIndexOfPendingSync);
            _tmpPendingSync = _tmp_pendingSync != 0;
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new FolderAlias(_tmpFolder,_tmpDisplayName,_tmpPendingSync,_tmpUpdatedAt);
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
  public Object getPendingSync(@NonNull final Continuation<? super List<FolderAlias>> $completion) {
    // Matches only rows stored with exactly 1, the value bind writes for true.
    final String _sql = "SELECT * FROM folder_aliases WHERE pendingSync = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<FolderAlias>>() {
      @Override
      @NonNull
      public List<FolderAlias> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfPendingSync = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSync");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<FolderAlias> _result = new ArrayList<FolderAlias>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FolderAlias _item;
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final boolean _tmpPendingSync;
            final int _tmp_pendingSync;
            _tmp_pendingSync = _cursor.getInt(_cursorIndexOfPendingSync);
            _tmpPendingSync = _tmp_pendingSync != 0;
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new FolderAlias(_tmpFolder,_tmpDisplayName,_tmpPendingSync,_tmpUpdatedAt);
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
  public Object upsert(@NonNull final FolderAlias alias,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // Runs the insert-or-replace inside the transaction; if it throws, endTransaction rolls
          // back without committing.
          insertionAdapter.insert(alias);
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
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquired and bound before the transaction; the outer finally releases it even if the
        // delete throws.
        final SupportSQLiteStatement _stmt = deleteStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, folder);
        try {
          db.beginTransaction();
          try {
            // Removes the alias for this folder; a folder with no row deletes nothing.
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
  public Object deleteAll(@NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        try {
          db.beginTransaction();
          try {
            // Clears every alias in one transaction; an observeAll Flow then emits an empty list.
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
