/*
 * Callback that only ever sets the shared camera roll stats info flag to true.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState

private class ShowCameraRollStatsInfoAction(
    private val showCameraRollStatsInfo: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCameraRollStatsInfo.value = true
    }
}
