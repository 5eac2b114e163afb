/*
 * Generic per-index content type lookup that reads udpLogs on each call.
 */
package com.belvavan.backyapp.ui.screens

private fun <T> UdpTabContentTypeLookup(
    contentType: (T) -> Any?,
    udpLogs: List<T>,
): (Int) -> Any? {
    return { index -> contentType(udpLogs[index]) }
}
