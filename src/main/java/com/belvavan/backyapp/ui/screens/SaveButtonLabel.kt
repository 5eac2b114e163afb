/*
 * Supplies white Save text for a button's content, and can only be called inside a RowScope
 * lambda.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun RowScope.SaveButtonLabel() {
    Text("Save", color = Color.White)
}
