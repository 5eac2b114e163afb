/*
 * Shows three debug log streams (HTTP, UDP discovery traffic and app actions) on tabs, reading
 * each collector's logFlow as Compose state. NetworkScreen owns the selected tab, the UDP
 * direction filter, the sniffer flag and one LazyListState, and passes them to whichever tab
 * composable is shown. The delete button clears only the collector behind the active tab. One
 * MdnsSniffer is kept for the screen's lifetime; UdpTab starts and stops it and filters entries by
 * direction before listing them.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvavan.backyapp.debug.AppDebugLogCollector
import com.belvavan.backyapp.debug.NetworkLogCollector
import com.belvavan.backyapp.debug.NetworkLogEntry
import com.belvavan.backyapp.debug.UdpDirection
import com.belvavan.backyapp.debug.UdpLogCollector
import com.belvavan.backyapp.debug.UdpLogEntry
import com.belvavan.backyapp.discovery.MdnsSniffer
import com.belvavan.backyapp.ui.theme.galleryBackground
import java.net.NetworkInterface

/**
 * Green, matching "incoming" in the legend text under the tabs.
 */
val ColorIncoming = Color(0xFF4CAF50)

/**
 * Yellow, matching "outgoing" in the legend text.
 */
val ColorOutgoing = Color(0xFFFFEB3B)

/**
 * Red, matching "got message for me" in the legend text.
 */
val ColorGotForMe = Color(0xFFE53935)

// Non-loopback IPv4 addresses of all interfaces, or a dash when there are none.
private fun getLocalIPs(): String {
    // Any exception while enumerating interfaces yields the same dash as having no addresses.
    return try {
        // Null interface or address enumerations are treated as empty lists, so one interface
        // without addresses does not hide the others.
        val list = NetworkInterface.getNetworkInterfaces()?.toList()?.flatMap { intf ->
            intf.inetAddresses?.toList()?.mapNotNull { addr ->
                val host = addr.hostAddress
                if (host != null && !addr.isLoopbackAddress && addr.hostAddress?.contains(':') != true) host else null
            } ?: emptyList()
        } ?: emptyList()
        list.ifEmpty { listOf("—") }.joinToString(", ")
    } catch (_: Exception) {
        "—"
    }
}

@Composable
fun NetworkScreen(onBackClick: () -> Unit) {
    // The tab keys "http", "udp" and "actions" must match the strings in the chips and in every
    // when block below; an unknown key renders no tab and gives a scroll count of 0.
    var selectedTab by remember { mutableStateOf("http") }
    // Each stream starts as an empty list until its flow emits.
    val httpLogs by NetworkLogCollector.logFlow.collectAsState(initial = emptyList())
    val udpLogs by UdpLogCollector.logFlow.collectAsState(initial = emptyList())
    val appDebugLogs by AppDebugLogCollector.logFlow.collectAsState(initial = emptyList())
    // Null means the UDP tab shows both directions.
    var udpDirectionFilter by remember { mutableStateOf<UdpDirection?>(null) }
    // Kept here rather than in UdpTab, so the flag survives when UdpTab leaves composition on a
    // tab switch.
    var snifferRunning by remember { mutableStateOf(false) }
    // One scroll state is shared by all three tabs, so the position carries over when the tab
    // changes.
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // remember keeps a single sniffer across recompositions, so start and stop act on the same
    // instance.
    val sniffer = remember { MdnsSniffer(context) }
    
    DisposableEffect(Unit) {
        // Stops sniffing when the screen leaves composition, whatever the chip state was.
        onDispose { sniffer.stop() }
    }
    
    // Keep the visible tab scrolled to its newest entry
    LaunchedEffect(httpLogs.size, udpLogs.size, appDebugLogs.size) {
        // The effect is keyed only on the list sizes, so switching tabs does not rerun it;
        // selectedTab is read when a size changes. The UDP count is the unfiltered list size.
        val count = when (selectedTab) { "http" -> httpLogs.size; "udp" -> udpLogs.size; "actions" -> appDebugLogs.size; else -> 0 }
        // With 5 entries it scrolls to index 4; an empty list is skipped because index -1 is
        // invalid.
        if (count > 0) listState.animateScrollToItem(count - 1)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(galleryBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBackClick) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = Color.White) }
                Text("Network", color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
            // Clears only the collector of the active tab; the other two keep their entries.
            IconButton(onClick = { when (selectedTab) { "http" -> NetworkLogCollector.clear(); "udp" -> UdpLogCollector.clear(); "actions" -> AppDebugLogCollector.clear() } }, modifier = Modifier.padding(end = 4.dp)) { Icon(Icons.Filled.Delete, contentDescription = "Clear", tint = Color.White) }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(selected = selectedTab == "http", onClick = { selectedTab = "http" }, label = { androidx.compose.material3.Text("HTTP") })
            FilterChip(selected = selectedTab == "udp", onClick = { selectedTab = "udp" }, label = { androidx.compose.material3.Text("UDP (Discovery)") })
            FilterChip(selected = selectedTab == "actions", onClick = { selectedTab = "actions" }, label = { androidx.compose.material3.Text("Actions") })
        }
        // getLocalIPs runs again on every recomposition of this column, so the addresses follow
        // network changes without a separate refresh.
        Text("IP: ${getLocalIPs()}", modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = Color.Gray, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace)
        Text(
            if (selectedTab == "actions") "Applicative actions (listener + what happened). Independent of sniffer."
            else "incoming=green, outgoing=yellow, got message for me=red",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            color = Color.Gray,
            style = MaterialTheme.typography.labelSmall
        )
        // Only the active tab is composed, which is why tab-specific state is held by the caller.
        when (selectedTab) {
            "http" -> HttpTab(httpLogs, listState)
            "udp" -> UdpTab(
                logs = udpLogs,
                directionFilter = udpDirectionFilter,
                onDirectionChange = { udpDirectionFilter = it },
                snifferRunning = snifferRunning,
                onSnifferRunningChange = { snifferRunning = it },
                sniffer = sniffer,
                listState = listState
            )
            "actions" -> ActionsTab(appDebugLogs, listState)
        }
    }
}

@Composable
private fun ActionsTab(logs: List<String>, listState: androidx.compose.foundation.lazy.LazyListState) {
    // Cyan, a color distinct from the direction colors because actions have no direction.
    val actionColor = Color(0xFF00BCD4)
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
        state = listState,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Items are addressed by index with no keys, so rows are matched by position when the list
        // changes.
        items(logs.size) { index ->
            Text(text = logs[index], color = actionColor, fontSize = 12.sp, fontFamily = FontFamily.Monospace, lineHeight = 16.sp)
        }
    }
}

@Composable
private fun HttpTab(logs: List<NetworkLogEntry>, listState: androidx.compose.foundation.lazy.LazyListState) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Row rendering is delegated to the item content built by HttpTabLogEntryItem from the
        // whole list.
        items(logs.size, itemContent = HttpTabLogEntryItem(logs))
    }
}

@Composable
private fun UdpTab(
    logs: List<UdpLogEntry>,
    directionFilter: UdpDirection?,
    onDirectionChange: (UdpDirection?) -> Unit,
    snifferRunning: Boolean,
    onSnifferRunningChange: (Boolean) -> Unit,
    sniffer: MdnsSniffer,
    listState: androidx.compose.foundation.lazy.LazyListState
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Start and Stop behave like a radio pair: clicking the already selected chip does
            // nothing, so start is never called on a running sniffer from here.
            FilterChip(selected = snifferRunning, onClick = { if (!snifferRunning) { sniffer.start(); onSnifferRunningChange(true) } }, label = { androidx.compose.material3.Text("Start Sniffing") })
            // Stop runs only while the flag says running, then clears the flag.
            FilterChip(selected = !snifferRunning, onClick = { if (snifferRunning) { sniffer.stop(); onSnifferRunningChange(false) } }, label = { androidx.compose.material3.Text("Stop Sniffing") })
            // Clicking the active filter resets it to null; clicking it while Outgoing is set
            // switches straight to Incoming, since one nullable value holds the filter.
            FilterChip(selected = directionFilter == UdpDirection.INCOMING, onClick = { onDirectionChange(if (directionFilter == UdpDirection.INCOMING) null else UdpDirection.INCOMING) }, label = { androidx.compose.material3.Text("Incoming") })
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Same toggle as Incoming: a second click shows both directions again.
            FilterChip(selected = directionFilter == UdpDirection.OUTGOING, onClick = { onDirectionChange(if (directionFilter == UdpDirection.OUTGOING) null else UdpDirection.OUTGOING) }, label = { androidx.compose.material3.Text("Outgoing") })
        }
        // Filtering is redone on each recomposition, so new log entries and filter changes show at
        // once.
        val filtered = if (directionFilter != null) logs.filter { it.direction == directionFilter } else logs
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // UdpLogItemContent(filtered) returns the item content, which is called with this item
            // scope as receiver and the row index.
            items(filtered.size) { index -> UdpLogItemContent(filtered)(this, index) }
        }
    }
}
