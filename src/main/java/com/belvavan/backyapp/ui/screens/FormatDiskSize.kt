package com.belvavan.backyapp.ui.screens

import java.util.Locale

/**
 * Byte count as a short size label with one decimal, in 1024 steps: 1536 gives "1.5 KB",
 * 3_221_225_472 gives "3.0 GB". Zero or less gives "0 B".
 */
internal fun formatDiskSize(bytes: Long): String {
    if (bytes <= 0L) return "0 B"
    val units = listOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024.0 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    // Locale.US keeps a dot as the decimal separator.
    return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[unit])
}
