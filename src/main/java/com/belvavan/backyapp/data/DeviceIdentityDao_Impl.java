/*
 * Stores and reads a single device identifier in device_identity through blocking Room calls:
 * upsert writes or replaces a row, and getDeviceIdOrNull reads only the row whose id is 1.
 */
package com.belvavan.backyapp.data;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceIdentityDao_Impl implements DeviceIdentityDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<DeviceIdentity> insertionAdapter;

  public DeviceIdentityDao_Impl(@NonNull final RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapter = new EntityInsertionAdapter<DeviceIdentity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE lets repeated upserts with the same id overwrite the stored deviceId;
        // only an identity saved with id 1 is visible to getDeviceIdOrNull.
        return "INSERT OR REPLACE INTO `device_identity` (`id`,`deviceId`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DeviceIdentity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getDeviceId());
      }
    };
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void upsert(@NonNull final DeviceIdentity identity) {
    // This method blocks the calling thread, so the assertion throws if it is called from inside a
    // suspending Room transaction.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapter.insert(identity);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  @Nullable
  public String getDeviceIdOrNull() {
    // The id is fixed at 1 in the SQL, so no argument is bound; an empty table and a NULL deviceId
    // both give null.
    final String _sql = "SELECT deviceId FROM device_identity WHERE id = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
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
      // Release in finally returns the pooled query even if reading the cursor throws.
      _statement.release();
    }
  }
}
