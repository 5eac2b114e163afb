/*
 * Turns a per-entry content type function into a per-index one that reads httpLogs on each call.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.debug.NetworkLogEntry

private fun HttpTabContentTypeLookup(
    contentType: (NetworkLogEntry) -> Any?,
    httpLogs: List<NetworkLogEntry>,
): (Int) -> Any? {
    return { index -> contentType(httpLogs[index]) }
}
