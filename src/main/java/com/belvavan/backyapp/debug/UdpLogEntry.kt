/*
 * Holds one captured UDP packet record and renders it as a bracketed timestamp header line
 * followed by the shorter contentHex, not fullContentHex.
 */
package com.belvavan.backyapp.debug

data class UdpLogEntry(
    val datetime: String,
    val direction: UdpDirection,
    val from: String,
    val size: Int,
    val contentHex: String,
    val fullContentHex: String
) {
    fun toDisplayString(): String {
        val dirSymbol = if (direction == UdpDirection.INCOMING) "" else ""
        return "[$datetime] $dirSymbol from $from ($size bytes)\n$contentHex"
    }
}
