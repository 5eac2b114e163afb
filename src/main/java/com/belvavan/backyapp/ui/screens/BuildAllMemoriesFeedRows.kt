package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lays out the newest-first feed: each month opens with its title (after a gap from the month
 * before), each day with its weekday heading, and the day's items follow two to a row, the odd
 * last one alone. Items are read in the given order, so [sortedAll] must already be sorted.
 */
internal fun buildAllMemoriesFeedRows(sortedAll: List<GalleryItem>): List<AllMemoriesFeedRow> {
    val monthFormat = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
    val dayFormat = SimpleDateFormat("EEEE, d MMMM", Locale.getDefault())
    val rows = mutableListOf<AllMemoriesFeedRow>()
    val dayItems = mutableListOf<GalleryItem>()
    var currentMonth: String? = null
    var currentDay: String? = null

    fun flushDay() {
        dayItems.chunked(2).forEach { pair ->
            rows += if (pair.size == 2) {
                AllMemoriesFeedRow.TwoMediaRow(pair[0], pair[1])
            } else {
                AllMemoriesFeedRow.SingleMediaRow(pair[0])
            }
        }
        dayItems.clear()
    }

    for (item in sortedAll) {
        val date = Date(feedItemMillis(item))
        val month = monthFormat.format(date)
        val day = dayFormat.format(date)
        if (month != currentMonth) {
            flushDay()
            if (currentMonth != null) rows += AllMemoriesFeedRow.Spacer
            rows += AllMemoriesFeedRow.TextRow(month)
            currentMonth = month
            currentDay = null
        }
        if (day != currentDay) {
            flushDay()
            rows += AllMemoriesFeedRow.WeekdayHeader(day, item)
            currentDay = day
        }
        dayItems += item
    }
    flushDay()
    return rows
}

/** The timestamp the feed page sorts by, in milliseconds. */
private fun feedItemMillis(item: GalleryItem): Long = when (item) {
    is GalleryItem.Remote -> item.album.updatedAtMillis ?: item.album.createdAtMillis ?: 0L
    is GalleryItem.Local -> item.timestamp
}
