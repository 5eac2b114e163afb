package com.belvavan.backyapp.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows the foreground-resume bar with [label] and a fraction clamped to 0..1. */
internal suspend fun GalleryViewModel.emitForegroundResumeUi(label: String, fraction: Float) {
    // State is written on the Main dispatcher, so callers may run on any dispatcher.
    withContext(Dispatchers.Main) {
        _foregroundResumeUi.value = ForegroundResumeUiState(
            visible = true,
            phaseLabel = label,
            progress = fraction.coerceIn(0f, 1f),
        )
    }
}
