/*
 * Shows the fixed word Yes; the RowScope receiver limits calls to Row-content lambdas.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.ImageViewerLabelYes() {
    // Uses a fixed ARGB color instead of the white used by the Cancel label.
    Text("Yes", color = Color(0xFFE53935))
}
