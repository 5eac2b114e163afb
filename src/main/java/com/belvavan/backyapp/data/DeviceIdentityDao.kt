/*
 * Reads and replaces the single device_identity row, fixed at id 1, that holds the current device
 * id.
 */
package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DeviceIdentityDao {
    @Query("SELECT deviceId FROM device_identity WHERE id = 1 LIMIT 1")
    fun getDeviceIdOrNull(): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(identity: DeviceIdentity)
}
