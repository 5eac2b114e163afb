package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.SheetState

/**
 * Suspends until this sheet's hide animation completes.
 */
suspend fun hideSheetTwo(sheetState: SheetState) {
    sheetState.hide()
}
