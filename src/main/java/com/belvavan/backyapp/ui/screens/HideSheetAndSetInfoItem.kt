/*
 * Turns a long-press into an info view: once the sheet is hidden, the chosen item becomes the info
 * target.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.data.GalleryItem

/**
 * Hides the sheet, then sets [infoItemTarget] to [item] and clears [longPressedItem].
 */
internal class HideSheetAndSetInfoItem(
    private val sheetState: SheetState,
    private val item: GalleryItem,
    private val infoItemTarget: MutableState<GalleryItem?>,
    private val longPressedItem: MutableState<GalleryItem?>,
) {
    suspend operator fun invoke() {
        sheetState.hide()
        // Runs only once hide() returns; a cancelled hide leaves both states unchanged.
        infoItemTarget.value = item
        longPressedItem.value = null
    }
}
