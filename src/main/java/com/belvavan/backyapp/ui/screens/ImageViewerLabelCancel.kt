/*
 * Shows the fixed word Cancel in white; the RowScope receiver limits calls to Row-content lambdas.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.ImageViewerLabelCancel() {
    Text("Cancel", color = Color.White)
}
