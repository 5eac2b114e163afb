/*
 * Stores memory folders and their album links in two SQLite tables through Room. Reads are either
 * one-shot suspend queries or Flows that re-run their query whenever their table is written. Every
 * write executes its statement inside its own transaction on Room's write path. Fixed-text writes
 * reuse one SharedSQLiteStatement each, while methods that take lists build an IN (...) clause
 * with one placeholder per element on each call. No foreign key ties memory_folder_albums to
 * memory_folders, so deleting a folder leaves its links until one of the link deletes removes
 * them.
 */
package com.belvavan.backyapp.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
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
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for memory_folders and memory_folder_albums. replaceSnapshot runs the
 * interface's own body inside one transaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MemoryFolderDao_Impl implements MemoryFolderDao {
  // Database shared by every query, flow and transaction in this class.
  private final RoomDatabase db;

  // Binds the six memory_folders columns in declaration order; the same adapter serves every
  // upsertFolders call.
  private final EntityInsertionAdapter<MemoryFolderEntity> insertionAdapterOfMemoryFolderEntity;

  private final EntityInsertionAdapter<MemoryFolderAlbumEntity> insertionAdapterOfMemoryFolderAlbumEntity;

  // Each SharedSQLiteStatement compiles its SQL on first acquire and hands back that cached
  // statement again unless it is already in use. Each acquire here is paired with release in a
  // finally block, which keeps the cache reusable.
  private final SharedSQLiteStatement clearFoldersStatement;

  private final SharedSQLiteStatement clearFolderAlbumsStatement;

  private final SharedSQLiteStatement updateFolderTitleStatement;

  private final SharedSQLiteStatement deleteFolderAlbumLinkStatement;

  private final SharedSQLiteStatement deleteAlbumFromAllFoldersStatement;

  private final SharedSQLiteStatement deleteAllAlbumsInFolderStatement;

  private final SharedSQLiteStatement deleteFolderByIdStatement;

  public MemoryFolderDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfMemoryFolderEntity = new EntityInsertionAdapter<MemoryFolderEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE deletes any row that conflicts on a key and inserts the new one, so the
        // stored row takes every column from the entity.
        return "INSERT OR REPLACE INTO `memory_folders` (`id`,`title`,`parentId`,`createdBy`,`sortOrder`,`updatedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MemoryFolderEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        // A folder without a parent is stored as SQL NULL in parentId rather than as a string.
        if (entity.getParentId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getParentId());
        }
        statement.bindString(4, entity.getCreatedBy());
        statement.bindLong(5, entity.getSortOrder());
        statement.bindLong(6, entity.getUpdatedAt());
      }
    };
    this.insertionAdapterOfMemoryFolderAlbumEntity = new EntityInsertionAdapter<MemoryFolderAlbumEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The key is (folderId, albumName). Upserting ("f1", "Trip", 200) over an existing ("f1",
        // "Trip", 100) leaves one row with addedAt 200.
        return "INSERT OR REPLACE INTO `memory_folder_albums` (`folderId`,`albumName`,`addedAt`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MemoryFolderAlbumEntity entity) {
        statement.bindString(1, entity.getFolderId());
        statement.bindString(2, entity.getAlbumName());
        statement.bindLong(3, entity.getAddedAt());
      }
    };
    this.clearFoldersStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM memory_folders";
        return _query;
      }
    };
    this.clearFolderAlbumsStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM memory_folder_albums";
        return _query;
      }
    };
    this.updateFolderTitleStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Parameters are bound in the order title, updatedAt, id. An id that matches no row
        // updates nothing and raises no error.
        final String _query = "UPDATE memory_folders SET title = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.deleteFolderAlbumLinkStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM memory_folder_albums WHERE folderId = ? AND albumName = ?";
        return _query;
      }
    };
    this.deleteAlbumFromAllFoldersStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM memory_folder_albums WHERE albumName = ?";
        return _query;
      }
    };
    this.deleteAllAlbumsInFolderStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM memory_folder_albums WHERE folderId = ?";
        return _query;
      }
    };
    this.deleteFolderByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM memory_folders WHERE id = ?";
        return _query;
      }
    };
  }

  // All columns are strings or integers, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Flow<List<MemoryFolderEntity>> observeFolders() {
    // Ties in sortOrder fall back to a case-insensitive title, so "apple" sorts before "Banana" at
    // the same sortOrder.
    final String _sql = "SELECT * FROM memory_folders ORDER BY sortOrder, title COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The flow runs the query when collected and again whenever memory_folders is invalidated by a
    // write. Changes to memory_folder_albums alone do not re-emit.
    return CoroutinesRoom.createFlow(db, false, new String[]{"memory_folders"}, new Callable<List<MemoryFolderEntity>>() {
      @Override
      @NonNull
      public List<MemoryFolderEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Presized to the row count, since each row becomes exactly one entity.
          final List<MemoryFolderEntity> _result = new ArrayList<MemoryFolderEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MemoryFolderEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpParentId;
            // parentId is read through isNull so that a stored NULL comes back as null.
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpCreatedBy;
            _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new MemoryFolderEntity(_tmpId,_tmpTitle,_tmpParentId,_tmpCreatedBy,_tmpSortOrder,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The flow reuses one query object for every re-run, so it is released only when the
      // callable itself is collected, not after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAllFoldersSync(@NonNull final Continuation<? super List<MemoryFolderEntity>> $completion) {
    // Same SQL and order as observeFolders, but read once. The query object is released in the
    // finally block because it is used a single time.
    final String _sql = "SELECT * FROM memory_folders ORDER BY sortOrder, title COLLATE NOCASE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets coroutine cancellation abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<MemoryFolderEntity>>() {
      @Override
      @NonNull
      public List<MemoryFolderEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<MemoryFolderEntity> _result = new ArrayList<MemoryFolderEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MemoryFolderEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpCreatedBy;
            _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _item = new MemoryFolderEntity(_tmpId,_tmpTitle,_tmpParentId,_tmpCreatedBy,_tmpSortOrder,_tmpUpdatedAt);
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
  public Object getFolderById(@NonNull final String id,
      @NonNull final Continuation<? super MemoryFolderEntity> $completion) {
    // Returns at most one row. The callable yields null when no folder has this id.
    final String _sql = "SELECT * FROM memory_folders WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<MemoryFolderEntity>() {
      @Override
      @Nullable
      public MemoryFolderEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
          final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createdBy");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final MemoryFolderEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpParentId;
            if (_cursor.isNull(_cursorIndexOfParentId)) {
              _tmpParentId = null;
            } else {
              _tmpParentId = _cursor.getString(_cursorIndexOfParentId);
            }
            final String _tmpCreatedBy;
            _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new MemoryFolderEntity(_tmpId,_tmpTitle,_tmpParentId,_tmpCreatedBy,_tmpSortOrder,_tmpUpdatedAt);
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
  public Flow<List<MemoryFolderAlbumEntity>> observeFolderAlbums() {
    // No ORDER BY, so the list comes back in whatever order SQLite returns the rows.
    final String _sql = "SELECT * FROM memory_folder_albums";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(db, false, new String[]{"memory_folder_albums"}, new Callable<List<MemoryFolderAlbumEntity>>() {
      @Override
      @NonNull
      public List<MemoryFolderAlbumEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final List<MemoryFolderAlbumEntity> _result = new ArrayList<MemoryFolderAlbumEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MemoryFolderAlbumEntity _item;
            final String _tmpFolderId;
            _tmpFolderId = _cursor.getString(_cursorIndexOfFolderId);
            final String _tmpAlbumName;
            _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            _item = new MemoryFolderAlbumEntity(_tmpFolderId,_tmpAlbumName,_tmpAddedAt);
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
  public Object upsertFolders(@NonNull final List<MemoryFolderEntity> items,
      @NonNull final Continuation<? super Unit> $completion) {
    // true sends the work down Room's transactional path. The whole list is inserted in one
    // transaction, so a failure on the third of three items leaves none of them stored. An empty
    // list commits no change.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          insertionAdapterOfMemoryFolderEntity.insert(items);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertFolderAlbums(@NonNull final List<MemoryFolderAlbumEntity> items,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // Same all-or-nothing insert as upsertFolders, applied to links.
          insertionAdapterOfMemoryFolderAlbumEntity.insert(items);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearFolders(@NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Empties memory_folders without touching links; active observeFolders flows then emit an
        // empty list.
        final SupportSQLiteStatement _stmt = clearFoldersStatement.acquire();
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
          clearFoldersStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearFolderAlbums(@NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Empties memory_folder_albums only; folders remain.
        final SupportSQLiteStatement _stmt = clearFolderAlbumsStatement.acquire();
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
          clearFolderAlbumsStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // The interface's own body runs inside one database transaction.
  @Override
  public Object replaceSnapshot(@NonNull final List<MemoryFolderEntity> folders,
      @NonNull final List<MemoryFolderAlbumEntity> links,
      @NonNull final Continuation<? super Unit> $completion) {
    // If the interface body throws, withTransaction rolls back every write it made, so a
    // replacement is either applied whole or not at all.
    return RoomDatabaseKt.withTransaction(db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      @Nullable
      public Object invoke(final Continuation<? super Unit> __cont) {
        // Passes this object as the DAO, so every DAO call inside the body runs through these
        // implementations within the outer transaction.
        return MemoryFolderDao.DefaultImpls.replaceSnapshot(MemoryFolderDao_Impl.this, folders, links, __cont);
      }
    }, $completion);
  }

  @Override
  public Object updateFolderTitle(@NonNull final String id,
      @NonNull final String title,
      final long updatedAt,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Arguments are bound before the try; the finally block returns the statement to its cache
        // whether execution succeeds or throws.
        final SupportSQLiteStatement _stmt = updateFolderTitleStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, title);
        _argIndex++;
        _stmt.bindLong(_argIndex, updatedAt);
        _argIndex++;
        _stmt.bindString(_argIndex, id);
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
          updateFolderTitleStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteFolderAlbumLink(@NonNull final String folderId,
      @NonNull final String albumName,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Because (folderId, albumName) is the key, this removes at most one row.
        final SupportSQLiteStatement _stmt = deleteFolderAlbumLinkStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, folderId);
        _argIndex++;
        _stmt.bindString(_argIndex, albumName);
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
          deleteFolderAlbumLinkStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAlbumFromAllFolders(@NonNull final String albumName,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Removes this album's link from every folder that holds it, leaving the folders
        // themselves.
        final SupportSQLiteStatement _stmt = deleteAlbumFromAllFoldersStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, albumName);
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
          deleteAlbumFromAllFoldersStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteFolderAlbumsByFolderIds(@NonNull final List<String> folderIds,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Builds the IN list per call; three ids give "IN (?,?,?)". SQLite accepts an empty IN (),
        // which matches no row, so an empty list deletes nothing.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM memory_folder_albums WHERE folderId IN (");
        final int _inputSizeFolderIds = folderIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSizeFolderIds);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The text varies with list size, so the statement is compiled fresh on each call rather
        // than taken from a shared cache.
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
  public Object deleteAllAlbumsInFolder(@NonNull final String folderId,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Removes every link of one folder, and only its links; the folder row stays.
        final SupportSQLiteStatement _stmt = deleteAllAlbumsInFolderStatement.acquire();
        int _argIndex = 1;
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
          deleteAllAlbumsInFolderStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteFolderById(@NonNull final String folderId,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Deletes only the folder row. Its links and any folders that name it as parentId are left
        // unchanged by this SQL.
        final SupportSQLiteStatement _stmt = deleteFolderByIdStatement.acquire();
        int _argIndex = 1;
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
          deleteFolderByIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteFoldersByIds(@NonNull final List<String> folderIds,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same per-call IN list as deleteFolderAlbumsByFolderIds; an empty list deletes no
        // folders, and links are left in place.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM memory_folders WHERE id IN (");
        final int _inputSizeFolderIds = folderIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSizeFolderIds);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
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
  public Object pruneAlbumLinks(@NonNull final List<String> validAlbumNames,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Keeps only links whose albumName appears in the list. With links for "Trip" and "Beach"
        // and the list ["Trip"], the "Beach" links go. An empty list makes NOT IN () true for
        // every row, so all links are deleted.
        _stringBuilder.append("DELETE FROM memory_folder_albums WHERE albumName NOT IN (");
        final int _inputSizeValidAlbumNames = validAlbumNames.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSizeValidAlbumNames);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = db.compileStatement(_sql);
        int _argIndex = 1;
        for (String _item : validAlbumNames) {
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
  public Object countByFolderId(@NonNull final String id,
      @NonNull final Continuation<? super Integer> $completion) {
    // COUNT(*) without GROUP BY yields one row even when nothing matches, so the result is the
    // number of matching rows, 0 included.
    final String _sql = "SELECT COUNT(*) FROM memory_folders WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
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
  public Object getFolderAlbumsByFolderIds(@NonNull final List<String> folderIds,
      @NonNull final Continuation<? super List<MemoryFolderAlbumEntity>> $completion) {
    // The SQL and its arguments are built before execute, with the query object sized to one
    // argument per id. An empty list gives IN (), which returns no rows.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM memory_folder_albums WHERE folderId IN (");
    final int _inputSizeFolderIds = folderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSizeFolderIds);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = _inputSizeFolderIds;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : folderIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<MemoryFolderAlbumEntity>>() {
      @Override
      @NonNull
      public List<MemoryFolderAlbumEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folderId");
          final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
          final int _cursorIndexOfAddedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "addedAt");
          final List<MemoryFolderAlbumEntity> _result = new ArrayList<MemoryFolderAlbumEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MemoryFolderAlbumEntity _item;
            final String _tmpFolderId;
            _tmpFolderId = _cursor.getString(_cursorIndexOfFolderId);
            final String _tmpAlbumName;
            _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
            final long _tmpAddedAt;
            _tmpAddedAt = _cursor.getLong(_cursorIndexOfAddedAt);
            _item = new MemoryFolderAlbumEntity(_tmpFolderId,_tmpAlbumName,_tmpAddedAt);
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
  public Object maxSortOrder(@NonNull final Continuation<? super Integer> $completion) {
    // MAX over an empty table is NULL, which COALESCE turns into -1; adding one then gives 0. For
    // stored orders 0, 1 and 4 the result is 4.
    final String _sql = "SELECT COALESCE(MAX(sortOrder), -1) FROM memory_folders";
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
            // The aggregate always returns one row, so this branch is reached only if the cursor
            // has none.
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
