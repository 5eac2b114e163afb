package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow

suspend fun watchLoadMore(gridState: LazyGridState, onLoadMore: () -> Unit) {
    // Near the end once the last visible item is within 20 items of the total.
    snapshotFlow {
        val layoutInfo = gridState.layoutInfo
        // An empty grid would read index 0; totalItems > 0 keeps it from triggering.
        val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        val totalItems = layoutInfo.totalItemsCount
        // E.g. with 100 items, this turns true once the last visible index reaches 80.
        totalItems > 0 && lastVisibleIndex >= totalItems - 20
    }.collect { nearEnd -> if (nearEnd) onLoadMore() }
}
