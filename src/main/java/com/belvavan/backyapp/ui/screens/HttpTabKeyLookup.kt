/*
 * Wraps a per-entry key function so it takes an index into httpLogs.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.debug.NetworkLogEntry

private fun HttpTabKeyLookup(
    key: (NetworkLogEntry) -> Any,
    httpLogs: List<NetworkLogEntry>,
): (Int) -> Any {
    return { index -> key(httpLogs[index]) }
}
