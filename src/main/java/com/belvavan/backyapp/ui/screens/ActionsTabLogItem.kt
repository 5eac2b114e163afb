/*
 * Builds the item lambda for a lazy list of action log lines: each index is looked up in the given
 * list and drawn as one full-width monospace text row on a translucent black rounded background,
 * in the caller's color.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

internal fun ActionsTabLogItem(
    logs: List<String>,
    colorActions: Color,
): @Composable LazyItemScope.(Int) -> Unit {
    // The list is read when an item composes, so index must stay below logs.size or the lookup
    // throws.
    return { index ->
        Text(
            text = logs[index],
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
                .padding(8.dp),
            color = colorActions,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
