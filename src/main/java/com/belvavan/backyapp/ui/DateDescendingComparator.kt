package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.GalleryItem
import kotlin.comparisons.compareValues

/** Orders remote gallery items by date, newest first. */
class DateDescendingComparator<T> : Comparator<T> {

    /**
     * Both items must be GalleryItem.Remote or the cast throws. Passing b before a puts newer
     * dates first.
     */
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues((b as GalleryItem.Remote).dateForSorting, (a as GalleryItem.Remote).dateForSorting)
}
