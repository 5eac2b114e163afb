/*
 * Compares media items by dateAdded, ordering them oldest first via compareValues.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MediaItem

internal class DateAddedAscendingComparator : java.util.Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int = compareValues(a.dateAdded, b.dateAdded)
}
