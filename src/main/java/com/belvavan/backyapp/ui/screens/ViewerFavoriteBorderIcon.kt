/*
 * Wraps the outlined FavoriteBorder icon in gray, labelled Favorite for screen readers, in a
 * stored composable lambda; it always draws the unfilled heart.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ViewerFavoriteBorderIcon {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FavoriteBorder,
            contentDescription = "Favorite",
            tint = Color.Gray
        )
    }

}
