/*
 * Sorts gallery items newest first: normalized sort dates are compared with arguments swapped, so
 * larger millis come first.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.data.normalizeEpochMillis

private class AlbumsByDateDescending : Comparator<GalleryItem> {
    override fun compare(a: GalleryItem, b: GalleryItem): Int =
        compareValues(normalizeEpochMillis(b.dateForSorting), normalizeEpochMillis(a.dateForSorting))
}
