package com.belvavan.backyapp.ui

import java.util.Locale

/**
 * Compact bytes-per-second string.
 * Examples: `847.0k`, `2.3M`, `0` for zero or less.
 */
fun formatRelayBpsShort(bps: Long): String {
    if (bps <= 0L) return "0"
    if (bps < 1024L) return "${bps}B"
    // Locale.US keeps a dot as the decimal separator; 1536 gives 1.5k.
    if (bps < 1024L * 1024L) return String.format(Locale.US, "%.1fk", bps / 1024.0)
    return String.format(Locale.US, "%.1fM", bps / (1024.0 * 1024.0))
}
