package com.belvavan.backyapp.remote

/** Latest WebRTC connection quality snapshot. */
data class WebRtcQualitySnapshot(
    val rttMs: Long?,
    val lossPct: Int?,
    val upBps: Long?,
    val downBps: Long?
)
