/*
 * Animates the grid back to its first item at index zero.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState

suspend fun scrollToTop(gridState: LazyGridState) {
    gridState.animateScrollToItem(0)
}
