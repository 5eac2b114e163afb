package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.SheetState

/**
 * Hides the sheet, without clearing anything else.
 */
internal class HideSheetOnly(private val sheetState: SheetState) {
    /**
     * Suspends until the sheet is hidden and leaves every other state untouched.
     */
    suspend operator fun invoke() = sheetState.hide()
}
