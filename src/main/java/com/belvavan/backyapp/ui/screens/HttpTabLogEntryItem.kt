/*
 * Builds the item lambda for a lazy list of HTTP log entries. Each entry is drawn as a translucent
 * rounded card holding its request line and, when there is one, its response line, both in
 * monospace text.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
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
import com.belvavan.backyapp.debug.NetworkLogEntry

internal fun HttpTabLogEntryItem(
    httpLogs: List<NetworkLogEntry>,
): @Composable LazyItemScope.(Int) -> Unit {
    return { i ->
        val entry = httpLogs[i]
        // i must stay below httpLogs.size, because the entry is read when the item composes, not
        // when this lambda is built.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(4.dp))
                .padding(8.dp)
        ) {
            Text(
                text = entry.requestDisplay(),
                color = ColorOutgoing,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall
            )
            val response = entry.responseDisplay()
            // A blank or empty response adds no second row, so such a card shows only the request,
            // in the outgoing color.
            if (response.isNotBlank()) {
                Text(
                    text = response,
                    color = ColorIncoming,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
