package com.belvavan.backyapp.ui

import kotlin.math.exp
import kotlinx.coroutines.delay

/**
 * Drives a synthetic progress value for a full-res fetch that approaches 92% with exponential
 * decay (5 s time constant), updated every 80 ms until the job is cancelled.
 */
internal suspend fun GalleryViewModel.runFullresProgressJob(startTime: Long, filename: String) {
    while (true) {
        delay(80L)
        val elapsed = System.currentTimeMillis() - startTime
        val t = elapsed.toFloat() / 5000f
        // After 5 s this gives 0.92 × (1 − e⁻¹) ≈ 0.58. The clamp keeps it at 0 or above if the
        // clock moves back and elapsed goes negative.
        val progress = (0.92f * (1f - exp(-t))).coerceIn(0f, 0.92f)
        _fullresFetchState.value = filename to FullresFetchState.Fetching(progress)
    }
}
