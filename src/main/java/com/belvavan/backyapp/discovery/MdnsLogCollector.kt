/*
 * Keeps up to 500 log lines in a concurrent queue and publishes a copied list to logFlow after
 * each add or clear; getLogs copies the queue directly.
 */
package com.belvavan.backyapp.discovery

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** In-memory mDNS discovery log. Max 500 lines. */
object MdnsLogCollector {

    private const val MAX_LOGS = 500
    private val logs = ConcurrentLinkedQueue<String>()
    private val _logFlow = MutableStateFlow<List<String>>(emptyList())
    val logFlow: StateFlow<List<String>> = _logFlow.asStateFlow()

    fun addLog(line: String) {
        logs.add(line)
        // Drops the oldest lines first, so at 501 queued lines one poll leaves 500.
        while (logs.size > MAX_LOGS) {
            logs.poll()
        }
        _logFlow.value = logs.toList()
    }

    fun getLogs(): List<String> = logs.toList()

    fun clear() {
        logs.clear()
        _logFlow.value = emptyList()
    }
}
