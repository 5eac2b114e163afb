package com.belvavan.backyapp.data

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * A row in the cache manifest — one cached file. Entries for the same file differ by `variant`.
 */
@Entity(tableName = "offline_cache", primaryKeys = ["albumName", "filename", "variant"])
data class OfflineCacheEntry(
    @ColumnInfo(name = "albumName")
    val folder: String,
    val filename: String,
    val variant: String,
    @ColumnInfo(name = "mediaKind")
    val mediaType: String,
    val localPath: String,
    @ColumnInfo(name = "sizeBytes")
    val bytes: Long,
    val cachedAtMs: Long,
)
