/*
 * Bundles a connection quality level and its reason with measured network figures; the round-trip,
 * jitter and success-rate values are nullable, so they can be absent.
 */
package com.belvavan.backyapp.ui

data class ConnectionQualityInfo(
    val level: ConnectionQualityLevel,
    val reason: String,
    val avgRttMs: Long?,
    val jitterMs: Long?,
    val successRatePct: Int?,
    val timeoutCount: Int,
    val sampleCount: Int,
    val throughputUpBps: Long,
    val throughputDownBps: Long
) {
    /**
     * Gives each level a lowercase text form.
     */
    val label: String
        get() = when (level) {
            ConnectionQualityLevel.Good -> "good"
            ConnectionQualityLevel.Fair -> "fair"
            ConnectionQualityLevel.Poor -> "poor"
        }
}
