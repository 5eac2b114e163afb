/*
 * Shows the white vertical three-dot glyph, labelled Menu for accessibility services.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun MenuIcon() {
    // No size modifier is applied, so it takes Material3's default icon size.
    Icon(Icons.Default.MoreVert, contentDescription = "Menu", tint = Color.White)
}
