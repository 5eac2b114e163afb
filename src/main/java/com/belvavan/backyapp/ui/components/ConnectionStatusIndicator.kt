/*
 * Draws a compact connection-status row for one ConnectionUiPhase. Searching phases show a
 * spinner, Offline shows a solid red dot, and every other phase shows a pulsing coloured dot. Each
 * layout can be followed by caller-supplied extra content, a link-type icon, signal bars and
 * up/down rates. The private helpers draw those pieces and report taps through callbacks, which
 * set one of two remembered flags in ConnectionStatusIndicator. While a flag is set, an
 * AlertDialog is composed after the row to explain either the quality metrics or the link type,
 * and it stays up until dismissed.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvavan.backyapp.ui.ConnectionQualityInfo
import com.belvavan.backyapp.ui.ConnectionQualityLevel
import com.belvavan.backyapp.ui.ConnectionUiPhase
import com.belvavan.backyapp.ui.formatRelayBpsShort
import com.belvavan.backyapp.ui.theme.GalleryOnSecondary

/**
 * Half-period of the connected-dot pulse. With RepeatMode.Reverse, alpha rises from 0.62 to 1 in
 * 1100 ms and falls back in another 1100 ms, a full cycle of 2200 ms.
 */
private const val FLICKER_GENTLE_MS = 1100

/**
 * The spinners, the offline dot and the pulsing dot all use this size, so the marker keeps the
 * same 10 dp footprint and the row does not shift when the phase changes.
 */
private val ConnectionDotSize = 10.dp
private val ConnectingStrokeWidth = 1.5.dp

/** 4-bar signal indicator used for connection quality. */
@Composable
private fun ConnectionQualityBarsIcon(
    info: ConnectionQualityInfo,
    onClick: () -> Unit,
) {
    // Number of lit bars out of four. Good jumps straight to 4, so exactly three lit bars never
    // occurs. This when and activeColor have no else branch, so a new ConnectionQualityLevel must
    // be added to both.
    val filledBars =
        when (info.level) {
            ConnectionQualityLevel.Poor -> 1
            ConnectionQualityLevel.Fair -> 2
            ConnectionQualityLevel.Good -> 4
        }
    val activeColor =
        when (info.level) {
            ConnectionQualityLevel.Poor -> Color(0xFFFF7043)
            ConnectionQualityLevel.Fair -> Color(0xFFFFCA28)
            ConnectionQualityLevel.Good -> Color(0xFF66BB6A)
        }
    // Bottom alignment makes the bars of rising height stand on a shared baseline like a signal
    // meter. The whole row is a single click target.
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Bar index 0..3 is lit when index < filledBars. For example, Fair lights the 4 dp and 6
        // dp bars and leaves the 8 dp and 10 dp bars translucent white.
        listOf(4.dp, 6.dp, 8.dp, 10.dp).forEachIndexed { index, barHeight ->
            Box(
                modifier =
                    Modifier
                        .width(2.dp)
                        .size(width = 2.dp, height = barHeight)
                        .clip(CircleShape)
                        .background(
                            if (index < filledBars) activeColor else Color.White.copy(alpha = 0.28f),
                        ),
            )
        }
    }
}

/** Small mode-specific connection type icon. */
@Composable
private fun ConnectionKindIcon(
    phase: ConnectionUiPhase,
    onClick: () -> Unit,
) {
    // Only the three connected phases draw an icon. For any other phase nothing is composed, so
    // there is also nothing to tap and the link-kind dialog cannot be opened from here.
    when (phase) {
        ConnectionUiPhase.ConnectedLan ->
            Icon(
                imageVector = Icons.Default.Wifi,
                contentDescription = "LAN",
                modifier = Modifier.size(14.dp).clickable(onClick = onClick),
                tint = Color(0xFF4CAF50),
            )
        ConnectionUiPhase.ConnectedRemote ->
            Icon(
                imageVector = Icons.Default.Cloud,
                contentDescription = "Remote",
                modifier = Modifier.size(14.dp).clickable(onClick = onClick),
                tint = Color(0xFFFF9800),
            )
        ConnectionUiPhase.ConnectedP2p ->
            Icon(
                imageVector = Icons.Default.SwapHoriz,
                contentDescription = "P2P",
                modifier = Modifier.size(14.dp).clickable(onClick = onClick),
                tint = Color.White.copy(alpha = 0.9f),
            )
        else -> Unit
    }
}

/** Compact up/down transfer speeds. */
@Composable
private fun RelayThroughputTiny(
    upBps: Long,
    downBps: Long,
) {
    // The arrow glyphs use the 12 sp style and the rate strings use the smaller 10 sp style,
    // keeping the two stacked lines compact.
    val valueStyle =
        MaterialTheme.typography.labelSmall.copy(
            color = GalleryOnSecondary,
            fontSize = 12.sp,
            lineHeight = 13.sp,
        )
    val unitStyle =
        MaterialTheme.typography.labelSmall.copy(
            color = GalleryOnSecondary,
            fontSize = 10.sp,
            lineHeight = 12.sp,
        )
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text("↑", color = GalleryOnSecondary, style = valueStyle)
            // Whatever formatRelayBpsShort returns gets a "/s" suffix. The down line below follows
            // the same pattern.
            Text("${formatRelayBpsShort(upBps)}/s", color = GalleryOnSecondary, style = unitStyle)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text("↓", color = GalleryOnSecondary, style = valueStyle)
            Text("${formatRelayBpsShort(downBps)}/s", color = GalleryOnSecondary, style = unitStyle)
        }
    }
}

/**
 * The phase picks one of four row layouts. The optional flags and values only add pieces where a
 * layout includes them: showOfflineText applies only to Offline, while showKindIcon applies only
 * to the pulsing layout.
 */
@Composable
fun ConnectionStatusIndicator(
    phase: ConnectionUiPhase,
    modifier: Modifier = Modifier,
    showOfflineText: Boolean = true,
    showKindIcon: Boolean = true,
    showThroughput: Boolean = false,
    upBps: Long = 0,
    downBps: Long = 0,
    qualityInfo: ConnectionQualityInfo? = null,
    linkUrl: String? = null,
    /** Rendered after the status dot or spinner. */
    extra: (@Composable () -> Unit)? = null,
) {
    // Both dialog flags are remembered at the top level, outside key(phase), so a phase change
    // does not close an open dialog.
    var showQualityDialog by remember { mutableStateOf(false) }
    var showLinkKindDialog by remember { mutableStateOf(false) }

    // SearchingLan shows only the spinner and extra. SearchingRemote can also show quality bars
    // and throughput, but never the kind icon.
    when (phase) {
        ConnectionUiPhase.SearchingLan ->
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(ConnectionDotSize),
                    color = Color(0xFF4CAF50),
                    strokeWidth = ConnectingStrokeWidth,
                )
                extra?.invoke()
            }
        ConnectionUiPhase.SearchingRemote ->
            Row(
                modifier = modifier,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(ConnectionDotSize),
                    color = Color(0xFFFF9800),
                    strokeWidth = ConnectingStrokeWidth,
                )
                extra?.invoke()
                // Tapping the bars only sets the flag. The dialog itself is composed after the
                // when block.
                if (qualityInfo != null) {
                    ConnectionQualityBarsIcon(
                        info = qualityInfo,
                        onClick = { showQualityDialog = true },
                    )
                }
                if (showThroughput) {
                    RelayThroughputTiny(upBps = upBps, downBps = downBps)
                }
            }
        else -> {
            // Offline is matched inside the else branch, so it never reaches the animated block
            // below.
            if (phase == ConnectionUiPhase.Offline) {
                Row(
                    modifier = modifier,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier =
                            Modifier.size(ConnectionDotSize).clip(CircleShape).background(Color(0xFFE53935)),
                    )
                    extra?.invoke()
                    if (showOfflineText) {
                        Text(
                            text = "offline",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            } else {
                // Keying on phase discards and recreates the infinite transition whenever the
                // phase changes. The pulse then restarts at 0.62, and the transition label follows
                // the new phase name.
                key(phase) {
                    val infinite = rememberInfiniteTransition(label = "backy-conn-${phase.name}")
                    // Alpha animates linearly between 0.62 and 1 and reverses at each end, so the
                    // dot never fully fades.
                    val flicker by infinite.animateFloat(
                        initialValue = 0.62f,
                        targetValue = 1f,
                        animationSpec =
                            infiniteRepeatable(
                                animation = tween(FLICKER_GENTLE_MS, easing = LinearEasing),
                                repeatMode = RepeatMode.Reverse,
                            ),
                    )
                    // Connected phases take their link colour: green for LAN, orange for relay,
                    // pale yellow for P2P. Syncing is a stronger yellow, and any phase not listed
                    // falls back to green.
                    val baseColor =
                        when (phase) {
                            ConnectionUiPhase.ConnectedLan -> Color(0xFF4CAF50)
                            ConnectionUiPhase.ConnectedRemote -> Color(0xFFFF9800)
                            ConnectionUiPhase.ConnectedP2p -> Color(0xFFFFF59D)
                            ConnectionUiPhase.Syncing -> Color(0xFFFFEB3B)
                            ConnectionUiPhase.Offline -> Color(0xFFE53935)
                            else -> Color(0xFF4CAF50)
                        }
                    // Only alpha is animated. For example, at flicker 0.62 the LAN green is drawn
                    // at 62% opacity.
                    val dotColor = baseColor.copy(alpha = flicker)
                    Row(
                        modifier = modifier,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(modifier = Modifier.size(ConnectionDotSize).clip(CircleShape).background(dotColor))
                        extra?.invoke()
                        if (showKindIcon) {
                            // For Syncing or other non-connected phases, ConnectionKindIcon draws
                            // nothing, so showKindIcon has no visible effect there.
                            ConnectionKindIcon(phase = phase, onClick = { showLinkKindDialog = true })
                        }
                        if (qualityInfo != null) {
                            ConnectionQualityBarsIcon(
                                info = qualityInfo,
                                onClick = { showQualityDialog = true },
                            )
                        }
                        if (showThroughput) {
                            RelayThroughputTiny(upBps = upBps, downBps = downBps)
                        }
                    }
                }
            }
        }
    }

    // The null check is repeated because the flag can outlive qualityInfo. If the caller later
    // passes null, the dialog hides, but the flag stays true until it is dismissed.
    if (showQualityDialog && qualityInfo != null) {
        AlertDialog(
            onDismissRequest = { showQualityDialog = false },
            confirmButton = {
                TextButton(onClick = { showQualityDialog = false }) { Text("Close") }
            },
            title = { Text("Connection quality: ${qualityInfo.label}") },
            text = {
                Text(
                    buildString {
                        append("How this is decided:\n")
                        append(qualityInfo.reason)
                        append("\n\nMetrics\n")
                        append("• Samples: ${qualityInfo.sampleCount}\n")
                        // Optional metrics fall back to "n/a" when null. For example,
                        // successRatePct 97 shows "97%", and a null avgRttMs shows "n/a".
                        append("• Success: ${qualityInfo.successRatePct?.let { "$it%" } ?: "n/a"}\n")
                        append("• Avg RTT: ${qualityInfo.avgRttMs?.let { "${it}ms" } ?: "n/a"}\n")
                        append("• Jitter: ${qualityInfo.jitterMs?.let { "${it}ms" } ?: "n/a"}\n")
                        append("• Timeouts: ${qualityInfo.timeoutCount}\n")
                        append(
                            "• Throughput: ${formatRelayBpsShort(qualityInfo.throughputUpBps)}/s up, " +
                                "${formatRelayBpsShort(qualityInfo.throughputDownBps)}/s down\n",
                        )
                    },
                )
            },
        )
    }

    if (showLinkKindDialog) {
        val endpointHost =
            linkUrl
                ?.substringAfter("://", linkUrl)
                ?.substringBefore("/")
                ?.takeIf { it.isNotBlank() }
        val title: String
        val body: String
        // title and body are vals assigned once in each branch. Kotlin's definite-assignment check
        // requires every branch, including else, to set both.
        when (phase) {
            ConnectionUiPhase.ConnectedLan -> {
                title = "LAN connection"
                body =
                    buildString {
                        append("Your phone is connected directly to your Backy desktop over local Wi-Fi. ")
                        append("This is usually the fastest and most stable path.")
                        // Only the LAN text shows an endpoint, and only when a host could be
                        // parsed from linkUrl.
                        if (!endpointHost.isNullOrBlank()) {
                            append("\n\nDesktop endpoint: ")
                            append(endpointHost)
                        }
                    }
            }
            ConnectionUiPhase.ConnectedRemote -> {
                title = "Remote relay connection"
                body =
                    "Traffic goes through the Backy relay server (cloud) " +
                    "because direct local or peer-to-peer connection is not currently available."
            }
            ConnectionUiPhase.ConnectedP2p -> {
                title = "P2P connection"
                body =
                    "Your phone and desktop are connected directly peer-to-peer over the internet, " +
                    "with signaling/assist from relay only for setup when needed."
            }
            else -> {
                // Reached when the phase leaves a connected state while this dialog is still open,
                // because the flag survives phase changes.
                title = "Connection mode"
                body = "Connection mode details are available when connected."
            }
        }
        // Both the OK button and dismissing outside clear the flag, which removes the dialog on
        // the next recomposition.
        AlertDialog(
            onDismissRequest = { showLinkKindDialog = false },
            confirmButton = {
                TextButton(onClick = { showLinkKindDialog = false }) { Text("OK") }
            },
            title = { Text(title) },
            text = { Text(body) },
        )
    }
}
