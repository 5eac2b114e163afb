/*
 * Renders one loading row for a lazy grid entry. The entry at index is only read and cast to
 * String, which throws if it is not a String.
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

/**
 * Holds the list the grid indexes into; the scope argument is accepted but unused.
 */
class MemoryInlineLoadingItemContent(
    private val items: List<Any>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The item is read but not used; every entry shows the same loading text.
        val loadingKey: String = items.get(index) as String
        Text(text = "Loading photos…", modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall, color = galleryOnSecondary)
    }
}
