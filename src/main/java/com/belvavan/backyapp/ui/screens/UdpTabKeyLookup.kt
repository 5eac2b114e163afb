/*
 * Wraps a per-item key function so it takes an index into udpLogs.
 */
package com.belvavan.backyapp.ui.screens

private fun <T> UdpTabKeyLookup(
    key: (T) -> Any,
    udpLogs: List<T>,
): (Int) -> Any {
    return { index -> key(udpLogs[index]) }
}
