package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.SheetState

/**
 * Suspends until the hide animation ends, so it must run inside a coroutine.
 */
internal class HideSheetForDismissAlt(private val sheetState: SheetState) {
    suspend operator fun invoke() = sheetState.hide()
}
