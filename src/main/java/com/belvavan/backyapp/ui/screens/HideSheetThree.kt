package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.SheetState

/**
 * Suspends until the hide animation of this sheet completes.
 */
suspend fun hideSheetThree(sheetState: SheetState) {
    sheetState.hide()
}
