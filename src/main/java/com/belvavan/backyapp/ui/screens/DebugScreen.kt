/*
 * Shows the log held by AppDebugLogCollector and lets it be cleared. The screen keeps no log of
 * its own: it collects the collector's flow as state, so each new or cleared list recomposes the
 * screen. Clearing goes through the collector and reaches the screen only through that flow. Each
 * row is drawn by an ActionsTabLogItem built from the current list and a fixed color.
 */
package com.belvavan.backyapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.debug.AppDebugLogCollector
import com.belvavan.backyapp.ui.theme.galleryBackground
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * The Debug screen (dev builds, the menu's Debug): the app's action log that AppDebugLogCollector
 * keeps (what the app got and what it did), oldest first. The bin clears it.
 */
@Composable
internal fun DebugScreen(onBackClick: () -> Unit) {
    BackHandler(onBack = onBackClick)
    // collectAsState with no initial value works only on a StateFlow, so the current list is there
    // from the first frame and each emission recomposes.
    val logs by AppDebugLogCollector.logFlow.collectAsState()
    Column(Modifier.fillMaxSize().background(galleryBackground).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text("Debug", color = Color.White, style = MaterialTheme.typography.titleMedium)
            // The weighted spacer pushes the clear button to the row's far end.
            Spacer(Modifier.weight(1f))
            // No local list is changed here; the screen empties only when the flow emits the
            // cleared list.
            IconButton(onClick = { AppDebugLogCollector.clear() }) {
                Icon(Icons.Filled.Delete, contentDescription = "Clear", tint = Color.White)
            }
        }
        // The message sits above the list, which still composes with zero items.
        if (logs.isEmpty()) {
            Text(
                "No actions logged yet.",
                color = galleryOnSecondary,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(16.dp),
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The ActionsTabLogItem instance serves as the item content function, called with each
            // index from 0 to logs.size - 1 against the same list it was built with; a new
            // instance is made on each recomposition.
            items(logs.size, itemContent = ActionsTabLogItem(logs, Color(0xFF00BCD4)))
        }
    }
}
