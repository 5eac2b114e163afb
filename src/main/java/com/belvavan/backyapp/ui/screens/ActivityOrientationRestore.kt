/*
 * Resets the activity's requested orientation to unspecified when the Compose effect is disposed,
 * so the system chooses orientation again.
 */
package com.belvavan.backyapp.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

private class ActivityOrientationRestore(
    private val activity: Activity
) : DisposableEffectResult {
    override fun dispose() {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
