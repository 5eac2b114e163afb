package com.belvavan.backyapp.data

/**
 * A row in the cache manifest — one cached file. Entries for the same file differ by `variant`.
 */
internal data class OfflineCacheEntry(
    val folder: String,
    val filename: String,
    val variant: String,
    val mediaType: String,
    val localPath: String,
    val bytes: Long,
    val cachedAt: Long,
)
