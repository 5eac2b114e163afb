package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.SheetState

/**
 * Hides the sheet held by [sheetState].
 */
internal class HideSheet(private val sheetState: SheetState) {
    /**
     * Suspends until the hide animation ends, so it must run inside a coroutine.
     */
    suspend operator fun invoke() = sheetState.hide()
}
