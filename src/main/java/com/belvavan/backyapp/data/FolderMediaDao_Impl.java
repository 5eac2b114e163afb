/*
 * Caches per-folder media listings in SQLite through Room and serves them back in pages. insertAll
 * writes a batch of items and deleteByFolder drops one folder's rows; each runs in its own
 * transaction, so a delete followed by an insert is two separate commits. Readers order items
 * newest first by dateForSorting, either inside one folder (getPage with getCount, plus
 * getFirstItem for the newest one) or across all folders (getGlobalPage with getGlobalCount).
 * getFolderNames lists the folders that currently have rows. Reads borrow a pooled query that is
 * released after the cursor closes, and writes reuse statements compiled once.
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

/**
 * Room data access for folder_media, the cached page lists of desktop folders.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FolderMediaDao_Impl implements FolderMediaDao {
  // Database that every statement runs against; writes use its transaction calls directly.
  private final RoomDatabase db;

  // Holds the compiled insert-or-replace that insertAll runs once per item.
  private final EntityInsertionAdapter<FolderMediaItem> insertionAdapter;

  // Reusable DELETE keyed by folder; acquire and release are paired in deleteByFolder.
  private final SharedSQLiteStatement deleteByFolderStatement;

  // Only builds the statement holders; SQL is compiled when a holder is first acquired.
  public FolderMediaDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<FolderMediaItem>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes an item that clashes on a unique key overwrite the stored row, so
        // inserting the same listing twice does not throw.
        return "INSERT OR REPLACE INTO `folder_media` (`folder`,`serverId`,`filename`,`desktopUrl`,`dateForSorting`,`durationMs`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FolderMediaItem entity) {
        // Bind positions follow the column list: 1 folder, 2 serverId, 3 filename, 4 desktopUrl, 5
        // dateForSorting, 6 durationMs.
        statement.bindString(1, entity.getFolder());
        statement.bindLong(2, entity.getServerId());
        statement.bindString(3, entity.getFilename());
        statement.bindString(4, entity.getDesktopUrl());
        statement.bindLong(5, entity.getDateForSorting());
        statement.bindLong(6, entity.getDurationMs());
      }
    };
    this.deleteByFolderStatement = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM folder_media WHERE folder = ?";
        return _query;
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a String or long, so no type converters are declared.
    return Collections.emptyList();
  }

  @Override
  public Object insertAll(@NonNull final List<FolderMediaItem> items,
      @NonNull final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // Inserts the whole list inside one transaction, so if any item throws, none of the
          // batch is committed; an empty list commits nothing.
          insertionAdapter.insert(items);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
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
        // Acquired and bound before the transaction opens; the outer finally releases it even when
        // the delete throws.
        final SupportSQLiteStatement _stmt = deleteByFolderStatement.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, folder);
        try {
          db.beginTransaction();
          try {
            // Removes every cached item for the folder; an unknown folder deletes nothing.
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
  public Object getPage(@NonNull final String folder,
      final int limit,
      final int offset,
      @NonNull final Continuation<? super List<FolderMediaItem>> $completion) {
    // Newest first, then LIMIT and OFFSET cut out one page. Rows with equal dateForSorting have no
    // fixed order between them, so such ties can fall on different pages across calls.
    final String _sql = "SELECT * FROM folder_media WHERE folder = ? ORDER BY dateForSorting DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, folder);
    _argIndex++;
    // LIMIT goes at 2 and OFFSET at 3: with limit 20 and offset 40 the call returns the 41st to
    // 60th newest items, and an offset past the end returns an empty list.
    _statement.bindLong(_argIndex, limit);
    _argIndex++;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<FolderMediaItem>>() {
      @Override
      @NonNull
      public List<FolderMediaItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are found by name once, before the loop; a missing column throws.
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfDesktopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "desktopUrl");
          final int _cursorIndexOfDateForSorting = CursorUtil.getColumnIndexOrThrow(_cursor, "dateForSorting");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          // Sized to the row count of this page, at most limit entries.
          final List<FolderMediaItem> _result = new ArrayList<FolderMediaItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FolderMediaItem _item;
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpDesktopUrl;
            _tmpDesktopUrl = _cursor.getString(_cursorIndexOfDesktopUrl);
            final long _tmpDateForSorting;
            _tmpDateForSorting = _cursor.getLong(_cursorIndexOfDateForSorting);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            _item = new FolderMediaItem(_tmpFolder,_tmpServerId,_tmpFilename,_tmpDesktopUrl,_tmpDateForSorting,_tmpDurationMs);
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
  public Object getCount(@NonNull final String folder,
      @NonNull final Continuation<? super Integer> $completion) {
    // Pairs with getPage to size paging: a count of 45 with limit 20 gives pages at offsets 0, 20
    // and 40, the last holding 5 items.
    final String _sql = "SELECT COUNT(*) FROM folder_media WHERE folder = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, folder);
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

  @Override
  public Object getFirstItem(@NonNull final String folder,
      @NonNull final Continuation<? super FolderMediaItem> $completion) {
    // Same ordering as getPage, keeping only the newest item of the folder.
    final String _sql = "SELECT * FROM folder_media WHERE folder = ? ORDER BY dateForSorting DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, folder);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<FolderMediaItem>() {
      @Override
      @Nullable
      public FolderMediaItem call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfDesktopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "desktopUrl");
          final int _cursorIndexOfDateForSorting = CursorUtil.getColumnIndexOrThrow(_cursor, "dateForSorting");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final FolderMediaItem _result;
          // At most one row can come back, so the cursor is read once instead of looped.
          if (_cursor.moveToFirst()) {
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpDesktopUrl;
            _tmpDesktopUrl = _cursor.getString(_cursorIndexOfDesktopUrl);
            final long _tmpDateForSorting;
            _tmpDateForSorting = _cursor.getLong(_cursorIndexOfDateForSorting);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            _result = new FolderMediaItem(_tmpFolder,_tmpServerId,_tmpFilename,_tmpDesktopUrl,_tmpDateForSorting,_tmpDurationMs);
          } else {
            // A folder with no cached items yields null, which is why this Callable is marked
            // Nullable.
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
  public Object getFolderNames(@NonNull final Continuation<? super List<String>> $completion) {
    // DISTINCT gives each folder once however many items it holds; with no ORDER BY the names come
    // in no fixed order.
    final String _sql = "SELECT DISTINCT folder FROM folder_media";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // Checks for NULL before reading, so a NULL folder value would appear as a null entry
            // in the list.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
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
  public Object getGlobalPage(final int limit,
      final int offset,
      @NonNull final Continuation<? super List<FolderMediaItem>> $completion) {
    // Like getPage but over every folder at once, so items from different folders interleave by
    // date.
    final String _sql = "SELECT * FROM folder_media ORDER BY dateForSorting DESC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Only two placeholders here: limit at 1 and offset at 2.
    _statement.bindLong(_argIndex, limit);
    _argIndex++;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<FolderMediaItem>>() {
      @Override
      @NonNull
      public List<FolderMediaItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfFolder = CursorUtil.getColumnIndexOrThrow(_cursor, "folder");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfFilename = CursorUtil.getColumnIndexOrThrow(_cursor, "filename");
          final int _cursorIndexOfDesktopUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "desktopUrl");
          final int _cursorIndexOfDateForSorting = CursorUtil.getColumnIndexOrThrow(_cursor, "dateForSorting");
          final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
          final List<FolderMediaItem> _result = new ArrayList<FolderMediaItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FolderMediaItem _item;
            final String _tmpFolder;
            _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
            final long _tmpServerId;
            _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            final String _tmpFilename;
            _tmpFilename = _cursor.getString(_cursorIndexOfFilename);
            final String _tmpDesktopUrl;
            _tmpDesktopUrl = _cursor.getString(_cursorIndexOfDesktopUrl);
            final long _tmpDateForSorting;
            _tmpDateForSorting = _cursor.getLong(_cursorIndexOfDateForSorting);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            _item = new FolderMediaItem(_tmpFolder,_tmpServerId,_tmpFilename,_tmpDesktopUrl,_tmpDateForSorting,_tmpDurationMs);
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
  public Object getGlobalCount(@NonNull final Continuation<? super Integer> $completion) {
    // Total across all folders, used with getGlobalPage the same way getCount is used with
    // getPage.
    final String _sql = "SELECT COUNT(*) FROM folder_media";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row; an empty table still gives 0 through that row.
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
