package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem

/**
 * One row of the "All memories" feed, as [buildAllMemoriesFeedRows] lays it out. The feed page
 * draws each kind on its own; [AlbumsScreenFeedRowItem] reads only the three shared fields.
 * Null labels mean the row shows no month start or header label.
 */
internal sealed class AllMemoriesFeedRow(
    val monthStartLabel: String?,
    val headerLabel: String?,
    val items: List<GalleryItem>,
) {
    /** Day heading; tapping it opens [firstItem], the day's newest item. */
    class WeekdayHeader(val label: String, val firstItem: GalleryItem) :
        AllMemoriesFeedRow(null, label, emptyList())

    /** Gap between two months. */
    object Spacer : AllMemoriesFeedRow(null, null, emptyList())

    /** Month title; its label marks the start of a month for the month jump controls. */
    class TextRow(val text: String) : AllMemoriesFeedRow(text, null, emptyList())

    /** Full-width photo without date overlay or tap action. */
    class InsertedPhoto(val item: GalleryItem) : AllMemoriesFeedRow(null, null, listOf(item))

    /** A lone item drawn at half width. */
    class SingleMediaRow(val item: GalleryItem) : AllMemoriesFeedRow(null, null, listOf(item))

    class TwoMediaRow(val first: GalleryItem, val second: GalleryItem) :
        AllMemoriesFeedRow(null, null, listOf(first, second))
}
