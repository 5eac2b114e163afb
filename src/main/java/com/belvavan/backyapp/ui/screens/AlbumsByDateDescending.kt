package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem

/**
 * b is compared against a, so later dates sort first.
 */
private class AlbumsByDateDescending : Comparator<GalleryItem> {
    override fun compare(a: GalleryItem, b: GalleryItem): Int =
        compareValues(normalizeEpochMillis(b.dateForSorting), normalizeEpochMillis(a.dateForSorting))
}

/**
 * Values in 1..999,999,999,999 are taken as seconds, so 1,700,000,000 becomes
 * 1,700,000,000,000. Zero, negatives and larger values pass through unchanged. The same rule as
 * MainActivity's private helper, for the screens that sort and label server dates.
 */
internal fun normalizeEpochMillis(ts: Long): Long = if (ts in 1..999_999_999_999L) ts * 1000L else ts
