/*
 * Fills a lazy grid item with a zero-height spacer, so the slot exists in the grid but takes up no
 * vertical space.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyGridItemScope.EmptyGridSpacer(index: Int) {
    Spacer(Modifier.height(0.dp))
}
