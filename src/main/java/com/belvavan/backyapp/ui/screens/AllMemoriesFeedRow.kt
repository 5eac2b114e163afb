package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem

/**
 * Null labels mean the row shows no month start or header label.
 */
private data class AllMemoriesFeedRow(
    val monthStartLabel: String?,
    val headerLabel: String?,
    val items: List<GalleryItem>,
)
