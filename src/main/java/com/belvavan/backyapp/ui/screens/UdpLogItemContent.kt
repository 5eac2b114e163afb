/*
 * Draws one row of a UDP log list as a callable object that captures the whole entry list. A lazy
 * list item calls invoke with its scope and index, and the entry is looked up by that index. Each
 * row shows the entry's display string in monospace, colored by direction. Incoming entries also
 * get a second line with the full content in hex.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.debug.UdpDirection
import com.belvavan.backyapp.debug.UdpLogEntry

internal class UdpLogItemContent(private val items: List<UdpLogEntry>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException, so the
        // item count given to the lazy list must match this list.
        val entry = items[index]
        // Only INCOMING maps to ColorIncoming, and every other direction uses ColorOutgoing.
        val color = if (entry.direction == UdpDirection.INCOMING) ColorIncoming else ColorOutgoing
        // Background comes before padding, so the translucent black rounded box also covers the
        // 8dp inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(entry.toDisplayString(), color = color, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // This repeats the direction test used for the color, so only incoming rows add the
            // hex line, 4dp below the summary.
            if (entry.direction == UdpDirection.INCOMING) {
                Text(
                    "got message for me - ${entry.fullContentHex}",
                    color = ColorGotForMe,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}
