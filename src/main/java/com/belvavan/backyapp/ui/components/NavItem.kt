package com.belvavan.backyapp.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this file can construct it.
 */
private data class NavItem(
    val label: String,
    val icon: ImageVector,
    val selected: Boolean,
)
