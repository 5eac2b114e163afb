package com.belvavan.backyapp.ui

/**
 * Relay link throughput in bytes per second, upload and download.
 */
data class RelayLinkSpeed(val upBps: Long, val downBps: Long)
