package com.belvavan.backyapp

import com.belvavan.backyapp.data.GalleryItem

/** Orders gallery items newest first by their normalized sort date. */
class DateDescendingComparator(private val activity: MainActivity) : Comparator<GalleryItem> {
    override fun compare(a: GalleryItem, b: GalleryItem): Int {
        val bm = activity.normalizeEpochMillis(b.dateForSorting)
        val am = activity.normalizeEpochMillis(a.dateForSorting)
        // Comparing b to a reverses the order, so larger timestamps come first.
        return compareValues(bm, am)
    }
}
