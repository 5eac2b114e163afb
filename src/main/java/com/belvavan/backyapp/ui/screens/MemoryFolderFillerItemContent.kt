package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class MemoryFolderFillerItemContent(
    private val items: List<Any>,
) {
    /**
     * Each entry must be a Number, or the cast throws ClassCastException before the spacer is
     * drawn.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The item value is read but not used; every entry renders a full-width spacer.
        val fillerKey: Int = (items.get(index) as Number).toInt()
        Spacer(modifier = Modifier.fillMaxWidth())
    }
}
