/*
 * Suspends until the sheet has finished hiding, then clears the long-pressed item.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.data.GalleryItem

/**
 * Hides the sheet, then clears [longPressedItem].
 */
internal class HideSheetAndClearLongPress(
    private val sheetState: SheetState,
    private val longPressedItem: MutableState<GalleryItem?>,
) {
    suspend operator fun invoke() {
        sheetState.hide()
        // Runs only after hide() returns, so if the hide is cancelled or throws, longPressedItem
        // stays set.
        longPressedItem.value = null
    }
}
