/*
 * Holds an ok flag plus an optional signaling device ID and backyDev flag.
 */
package com.belvavan.backyapp.data

data class DesktopHealthResult(
    val ok: Boolean,
    val signalingDeviceId: String? = null,
    val backyDev: Boolean? = null,
)
