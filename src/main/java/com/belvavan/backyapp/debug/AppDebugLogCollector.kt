/*
 * Keeps an in-memory, size-capped list of readable app events covering network, mDNS, desktop
 * health, status, sync, upload and orphan deletion, and publishes every change as a StateFlow
 * snapshot. Each public log method builds one fixed message from its arguments and hands it to
 * add, which stamps the time, appends the line, trims the oldest lines beyond MAX_LOGS and
 * republishes the list. The UI can collect logFlow or pull getLogs, and clear empties both.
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
 * App flow logger for main events.
 * Entries describe what the app got (input) and what action it performed (output).
 */
object AppDebugLogCollector {
    /**
     * Upper bound on kept lines; when the 201st line arrives, add drops the oldest so the queue is
     * back to 200.
     */
    private const val MAX_LOGS = 200
    /**
     * Source of truth for the lines, oldest at the head; a concurrent queue lets log calls from
     * different threads append without outside locking.
     */
    private val logs = ConcurrentLinkedQueue<String>()
    /**
     * Holds a copy of the queue that is replaced after every change, so collectors get a whole
     * list rather than the live queue.
     */
    private val _logFlow = MutableStateFlow<List<String>>(emptyList())
    val logFlow: StateFlow<List<String>> = _logFlow.asStateFlow()

    /**
     * A new formatter on each call keeps SimpleDateFormat instances from being shared across
     * threads; only time of day with milliseconds is kept, for example 14:03:07.215.
     */
    private fun timestamp(): String =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())

    private fun add(entry: String) {
        val line = "[${timestamp()}] $entry"
        logs.add(line)
        // Trims from the head, so the oldest lines go first; looping rather than polling once
        // restores the cap even if other threads added lines in between.
        while (logs.size > MAX_LOGS) logs.poll()
        // Publishes a fresh copy; StateFlow emits only when the new value differs from the current
        // one, so each new line reaches collectors.
        _logFlow.value = logs.toList()
    }

    // --- Network / mDNS ---
    fun logNetworkAvailable() {
        add("Got network change (ConnectivityManager.NetworkCallback) → Action: restarting mDNS discovery")
    }

    fun logNetworkLost() {
        add("Got network change (ConnectivityManager.NetworkCallback) → Action: restarting mDNS discovery")
    }

    fun logMdnsDiscoveryStarted(serviceType: String) {
        add("Got mDNS on NsdManager.DiscoveryListener.onDiscoveryStarted (type=$serviceType) → Action: sending multicast queries")
    }

    fun logMdnsDiscoveryFailed(serviceType: String, errorCode: String) {
        add("Got mDNS on NsdManager.DiscoveryListener.onStartDiscoveryFailed (type=$serviceType) → Action: failed, error=$errorCode")
    }

    fun logMdnsServiceFound(serviceName: String, serviceType: String) {
        add("Got mDNS on NsdManager.DiscoveryListener.onServiceFound (name=$serviceName, type=$serviceType) → Action: resolve service, emit to channel")
    }

    fun logMdnsServiceResolved(serviceName: String, host: String, port: Int) {
        add("Got mDNS on NsdManager.ResolveListener.onServiceResolved (name=$serviceName, IP=$host, port=$port) → Action: emit DiscoveredServer, trigger health check")
    }

    fun logMdnsResolveFailed(serviceName: String, errorCode: String) {
        add("Got mDNS on NsdManager.ResolveListener.onResolveFailed (name=$serviceName) → Action: failed, error=$errorCode")
    }

    // --- Desktop health ---
    fun logHealthCheckSuccess(url: String) {
        add("Got HTTP response on GET /health from $url → Action: set desktop Connected")
    }

    fun logHealthCheckFailed(url: String) {
        add("Got HTTP response on GET /health from $url → Action: failed, cleared desktop")
    }

    fun logManualConnectSuccess(url: String) {
        add("Got manual IP connect (user entered URL) → Action: health check OK, set desktop Connected ($url)")
    }

    // --- Desktop status ---
    fun logDiskStatusFetched(url: String, total: Long, used: Long, free: Long) {
        add("Got HTTP response on GET /status from $url → Action: updated disk space (total=$total used=$used free=$free)")
    }

    // --- Sync ---
    fun logSyncStarted(url: String) {
        add("Got HTTP GET /sync from $url → Action: set status Syncing, fetching list")
    }

    fun logSyncCompleted(url: String, totalItems: Int) {
        add("Got HTTP response on GET /sync from $url → Action: received $totalItems items, set Connected")
    }

    // --- Upload ---
    fun logUploadStarted(url: String, filename: String) {
        add("Got user upload request → Action: POST /upload to $url (file=$filename)")
    }

    fun logUploadSuccess(url: String, filename: String) {
        add("Got HTTP response on POST /upload from $url → Action: success, saved as $filename, marked backed up")
    }

    fun logUploadFailed(url: String, error: String) {
        add("Got HTTP response on POST /upload from $url → Action: failed, error=$error")
    }

    // --- Delete orphan ---
    fun logDeleteOrphanStarted(url: String, filename: String) {
        add("Got user delete orphan request → Action: DELETE /delete_orphan to $url (file=$filename)")
    }

    fun logDeleteOrphanSuccess(url: String, filename: String) {
        add("Got HTTP response on DELETE /delete_orphan from $url → Action: success, removed $filename from DB and disk")
    }

    fun logDeleteOrphanFailed(url: String, error: String) {
        add("Got HTTP response on DELETE /delete_orphan from $url → Action: failed, error=$error")
    }

    /**
     * Reads the queue directly, so it matches logFlow's current value without needing a collector.
     */
    fun getLogs(): List<String> = logs.toList()

    fun clear() {
        // The queue is emptied before the flow is reset, so the next add starts from an empty
        // list.
        logs.clear()
        _logFlow.value = emptyList()
    }
}
