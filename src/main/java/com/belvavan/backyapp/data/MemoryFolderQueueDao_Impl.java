/*
 * Stores and drains a queue of memory-folder change rows in the memory_folder_queue table. Each
 * operation is a suspending call that Room runs off the caller's thread through
 * CoroutinesRoom.execute. Rows are added with insert and read back in ascending id order with
 * getAllOrdered. They are removed one at a time, by folder, by a list of folders or all at once,
 * and updateRowTitle rewrites one row's title in place. Writes run with the transaction flag set
 * and also open an explicit transaction, so each statement commits or rolls back as a unit. The
 * fixed-text statements are held as shared statements, borrowed and returned around each use.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room data access for memory_folder_queue, the memory-folder changes waiting to reach the desktop.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MemoryFolderQueueDao_Impl implements MemoryFolderQueueDao {
  // Database every call runs against; it also owns the shared statements below.
  private final RoomDatabase db;

  // Binds one entity to the seven-column insert, in the column order id, op, folderId, parentId,
  // albumName, title, createdAt.
  private final EntityInsertionAdapter<MemoryFolderQueueEntity> insertionAdapter;

  // Each shared statement holds one fixed SQL text; acquire hands out its compiled form and
  // release must follow so the next call can reuse it.
  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement deleteAllForFolderIdStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  private final SharedSQLiteStatement updateRowTitleStatement;

  // Only supplies SQL text through createQuery overrides; nothing runs against the database here.
  public MemoryFolderQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<MemoryFolderQueueEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity built with id 0 inserts NULL
        // rather than the literal 0, while any other id is inserted as given; OR ABORT makes a
        // constraint conflict fail the insert with an exception.
        return "INSERT OR ABORT INTO `memory_folder_queue` (`id`,`op`,`folderId`,`parentId`,`albumName`,`title`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MemoryFolderQueueEntity entity) {
        // Positions 1 to 7 follow the column list in createQuery; changing one requires changing
        // the other.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getOp());
        statement.bindString(3, entity.getFolderId());
        // parentId, albumName and title are nullable and are bound as SQL NULL when absent; op,
        // folderId and createdAt are always bound.
        if (entity.getParentId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getParentId());
        }
        if (entity.getAlbumName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getAlbumName());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTitle());
        }
        statement.bindLong(7, entity.getCreatedAt());
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM memory_folder_queue WHERE id = ?";
        return _query;
      }
    };
    this.deleteAllForFolderIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM memory_folder_queue WHERE folderId = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM memory_folder_queue";
        return _query;
      }
    };
    this.updateRowTitleStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE memory_folder_queue SET title = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // No type converters are needed for these columns.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insert(@NonNull final MemoryFolderQueueEntity row,
      @NonNull final Continuation<? super Long> $completion) {
    // The true flag runs the callable as a write on Room's transaction executor; the inner
    // begin/end nests inside it, so a throwing insert skips setTransactionSuccessful and is rolled
    // back.
    return CoroutinesRoom.execute(db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        db.beginTransaction();
        try {
          // Returns the SQLite row id of the new row, the value deleteById and updateRowTitle
          // take.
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
  public Object getAllOrdered(@NonNull final Continuation<? super List<MemoryFolderQueueEntity>> $completion) {
    // Ascending id means rows with increasing ids come back in the order they were added, so the
    // queue is read oldest first.
    final String _sql = "SELECT * FROM memory_folder_queue ORDER BY id ASC";
    // Acquired here and released in the callable's finally, so each call of this method reads
    // exactly once; no arguments are bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Lets coroutine cancellation interrupt the query while it is running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<MemoryFolderQueueEntity>>() {
      @Override
      @NonNull
      public List<MemoryFolderQueueEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfOp = CursorUtil.getColumnIndexOrThrow(_cursor, "op");
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          // Sized from the row count; an empty table yields an empty list, never null.
          final List<MemoryFolderQueueEntity> _result = new ArrayList<MemoryFolderQueueEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MemoryFolderQueueEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final int _tmpOp;
            _tmpOp = _cursor.getInt(_cursorIndexOfOp);
            final String _tmpFolderId;
            _tmpFolderId = _cursor.getString(_cursorIndexOfFolderId);
            final String _tmpParentId;
            // Mirrors the null binding in insert, so a value stored as NULL reads back as null.
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpAlbumName;
            if (_cursor.isNull(_cursorIndexOfAlbumName)) {
              _tmpAlbumName = null;
            } else {
              _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
            }
            final String _tmpTitle;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            _item = new MemoryFolderQueueEntity(_tmpId,_tmpOp,_tmpFolderId,_tmpParentId,_tmpAlbumName,_tmpTitle,_tmpCreatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cursor and query are released even if mapping a row throws, returning the pooled query
          // for reuse.
          _cursor.close();
          _statement.release();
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
        // Arguments are bound before the transaction opens; the outer finally returns the
        // statement even if the delete throws.
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          db.beginTransaction();
          try {
            // An id that matches no row deletes nothing and raises no error.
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
  public Object deleteAllForFolderId(@NonNull final String folderId,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = deleteAllForFolderIdStatement.acquire();
        int _argIndex = 1;
        // Removes every queued row for one folder, whatever its op.
        _stmt.bindString(_argIndex, folderId);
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
          deleteAllForFolderIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllForFolderIds(@NonNull final List<String> folderIds,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The text is built per call because the placeholder count equals the list size, so it
        // cannot be a shared statement; for ["a","b"] it becomes "DELETE FROM memory_folder_queue
        // WHERE folderId IN (?,?)" with "a" bound at index 1 and "b" at index 2.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM memory_folder_queue WHERE folderId IN (");
        final int _inputSizeFolderIds = folderIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSizeFolderIds);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled from the text just built, so each call gets a statement sized to its own list.
        final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : folderIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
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
        // Takes no arguments and clears the whole queue.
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
  public Object count(@NonNull final Continuation<? super Integer> $completion) {
    // COUNT(*) always yields exactly one row, so the else branch below is only a fallback to 0.
    final String _sql = "SELECT COUNT(*) FROM memory_folder_queue";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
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
    }, $completion);
  }

  @Override
  public Object updateRowTitle(final long rowId,
      @Nullable final String title,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = updateRowTitleStatement.acquire();
        int _argIndex = 1;
        // A null title is stored as SQL NULL, clearing the title; the title takes placeholder 1
        // and rowId placeholder 2, matching SET title = ? WHERE id = ?.
        if (title == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, title);
        }
        _argIndex++;
        _stmt.bindLong(_argIndex, rowId);
        try {
          db.beginTransaction();
          try {
            // If rowId matches no row, the update changes nothing and does not fail.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          updateRowTitleStatement.release(_stmt);
        }
      }
    }, $completion);
  }
}
