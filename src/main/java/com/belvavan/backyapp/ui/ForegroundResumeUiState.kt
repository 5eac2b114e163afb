/*
 * Holds whether the foreground-resume UI is visible, its phase label and its progress, hidden with
 * zero progress by default.
 */
package com.belvavan.backyapp.ui

data class ForegroundResumeUiState(
    val visible: Boolean = false,
    val phaseLabel: String = "",
    val progress: Float = 0f
)
