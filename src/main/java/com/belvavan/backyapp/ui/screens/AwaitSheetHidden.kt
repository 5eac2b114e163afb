/*
 * Suspends until the bottom sheet state finishes animating to hidden.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.SheetState

suspend fun awaitSheetHidden(sheetState: SheetState) {
    sheetState.hide()
}
