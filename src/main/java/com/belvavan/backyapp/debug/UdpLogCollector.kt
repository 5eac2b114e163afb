/*
 * Keeps the last 200 UDP packets sent or received, each with a timestamp, the peer string, the
 * byte count and two hex renderings of the payload. log converts the bytes, builds a UdpLogEntry,
 * appends it, drops the oldest entries above the cap and publishes a list snapshot through
 * logFlow. getLogs and clear act on the same queue.
 */
package com.belvavan.backyapp.debug

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UdpLogCollector {
    private const val MAX_LOGS = 200
    private val logs = ConcurrentLinkedQueue<UdpLogEntry>()
    private val _logFlow = MutableStateFlow<List<UdpLogEntry>>(emptyList())
    val logFlow: StateFlow<List<UdpLogEntry>> = _logFlow.asStateFlow()

    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    fun log(direction: UdpDirection, from: String, data: ByteArray) {
        // Each byte becomes two lowercase hex digits, with negative bytes shown in unsigned form,
        // so -1 gives ff and 10 gives 0a.
        val rawHex = data.joinToString("") { "%02x".format(it) }
        // Display form is capped at 512 bytes
        val displayHex = data.take(512).joinToString("") { "%02x".format(it) } +
            if (data.size > 512) "..." else ""
        // size and fullContentHex always cover the whole payload. For a 600-byte packet,
        // contentHex holds 1024 hex chars plus "...", while fullContentHex holds all 1200.
        val entry = UdpLogEntry(
            datetime = timestamp(),
            direction = direction,
            from = from,
            size = data.size,
            contentHex = displayHex,
            fullContentHex = rawHex
        )
        logs.add(entry)
        while (logs.size > MAX_LOGS) logs.poll()
        _logFlow.value = logs.toList()
    }

    fun getLogs(): List<UdpLogEntry> = logs.toList()

    fun clear() {
        logs.clear()
        _logFlow.value = emptyList()
    }
}
