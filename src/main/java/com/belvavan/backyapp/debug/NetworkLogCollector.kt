/*
 * Keeps the latest 100 HTTP request and response records as NetworkLogEntry objects in a
 * concurrent queue. After each log or clear it republishes a list snapshot to logFlow, using the
 * same trim-and-publish steps as the app event log, and its timestamps include the date.
 */
package com.belvavan.backyapp.debug

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Network logger. Captures HTTP request/response pairs.
 */
object NetworkLogCollector {
    private const val MAX_LOGS = 100
    private val logs = ConcurrentLinkedQueue<NetworkLogEntry>()
    private val _logFlow = MutableStateFlow<List<NetworkLogEntry>>(emptyList())
    val logFlow: StateFlow<List<NetworkLogEntry>> = _logFlow.asStateFlow()

    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    /**
     * A null responseCode is stored as given, and NetworkLogEntry then shows only the request line
     * and any non-blank body.
     */
    fun log(method: String, url: String, responseCode: Int?, responseBody: String? = null) {
        val entry = NetworkLogEntry(timestamp(), method, url, responseCode, responseBody)
        logs.add(entry)
        while (logs.size > MAX_LOGS) logs.poll()
        _logFlow.value = logs.toList()
    }

    fun getLogs(): List<NetworkLogEntry> = logs.toList()

    fun clear() {
        logs.clear()
        _logFlow.value = emptyList()
    }
}
