/*
 * Keeps decoded video thumbnails in memory, keyed by the URI's string form, in an LRU cache
 * bounded by total bitmap bytes; every access is synchronized on the object.
 */
package com.belvavan.backyapp.image

import android.graphics.Bitmap
import android.net.Uri
import android.util.LruCache

object VideoThumbnailCache {

    @Suppress("unused")
    private const val MAX_CACHE_SIZE_MB = 20

    private val maxBytes = MAX_CACHE_SIZE_MB * 1024 * 1024

    private val cache = object : LruCache<String, Bitmap>(maxBytes) {
        // Counts each entry by its pixel bytes, so a 320x180 ARGB_8888 bitmap uses 230,400 of the
        // 20 MB.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    @Synchronized
    fun get(uri: Uri): Bitmap? = cache[uri.toString()]

    @Synchronized
    fun put(uri: Uri, bitmap: Bitmap) {
        cache.put(uri.toString(), bitmap)
    }

    @Synchronized
    fun evictAll() {
        cache.evictAll()
    }
}
