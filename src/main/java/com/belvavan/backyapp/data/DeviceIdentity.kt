package com.belvavan.backyapp.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Single row storing the current Backy device id. Room is the source of truth; the id is
 * mirrored to SharedPreferences (`backy_device` / `device_id`).
 */
@Entity(tableName = "device_identity")
data class DeviceIdentity(
    @PrimaryKey
    val id: Int = 1,
    @ColumnInfo(name = "deviceId")
    val deviceId: String,
)
