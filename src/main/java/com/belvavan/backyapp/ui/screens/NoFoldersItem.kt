/*
 * Renders a padded medium-text notice for a lazy-grid slot whose entry must be a String, and words
 * it by whether a search query is active.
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

// Grid item content shown when no folders are listed: @Composable (LazyGridItemScope, Int) -> Unit
class NoFoldersItem(
    private val items: List<Any?>,
    private val memorySearchQuery: String?,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Any non-String entry, including null, throws ClassCastException here.
        val item: String = items[index] as String
        // A null query gives the empty-folder message, and any non-null query gives the no-matches
        // message.
        Text(text = if (memorySearchQuery == null) "This folder is empty" else "No matching folders", modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium, color = galleryOnSecondary)
    }
}
