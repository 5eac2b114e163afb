/*
 * Renders a fixed small-text notice with 10 dp padding for one lazy-grid slot, in the gallery
 * secondary-text color.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

// Grid item content shown when a folder has no photos: @Composable (LazyGridItemScope, Int) -> Unit
class EmptyFolderItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast requires the entry at this index to be a String; any other type, or null,
        // throws ClassCastException before anything is drawn.
        val item: String = items[index] as String
        Text(text = "No photos in this folder", modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall, color = galleryOnSecondary)
    }
}
