/*
 * Shows the manage-search glyph in white, labelled Search photos; the auto-mirrored variant flips
 * horizontally in right-to-left layouts.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ManageSearch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun SearchPhotosIcon() {
    Icon(Icons.AutoMirrored.Filled.ManageSearch, contentDescription = "Search photos", tint = Color.White)
}
