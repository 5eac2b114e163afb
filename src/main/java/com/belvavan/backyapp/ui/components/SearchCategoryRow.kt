package com.belvavan.backyapp.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class representing a search category row.
 *
 * @param label The display label for the category
 * @param icon The icon to display for the category
 * @param searchTerm The term to use when searching (defaults to label)
 * @param isLocalVideoFilter Whether this category represents a local-video filter
 */
internal data class SearchCategoryRow(
    val label: String,
    val icon: ImageVector,
    val searchTerm: String = label,
    val isLocalVideoFilter: Boolean = false
)
