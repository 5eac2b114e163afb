package com.belvavan.backyapp.ui.accessibility

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

private const val REDUCE_MOTION_SETTING = "reduce_motion"

/**
 * True when reduced motion is requested: the animator or transition animation scale is 0,
 * or the secure reduce_motion setting is 1 (checked on API 33+ only).
 */
fun prefersReducedMotion(context: Context): Boolean {
    val resolver = context.contentResolver
    // Animation scales set to 0 disable animations.
    val animatorScale = Settings.Global.getFloat(resolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    // A missing setting reads as 1, so animations count as enabled.
    if (animatorScale == 0f) return true
    val transitionScale = Settings.Global.getFloat(resolver, Settings.Global.TRANSITION_ANIMATION_SCALE, 1f)
    if (transitionScale == 0f) return true
    // reduce_motion is only read on API 33+.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        Settings.Secure.getInt(resolver, REDUCE_MOTION_SETTING, 0) == 1
    ) {
        return true
    }
    return false
}

@Composable
fun rememberPrefersReducedMotion(): Boolean {
    val context = LocalContext.current
    // Keyed on the context only, so the settings are read once per context; a change made while
    // this stays composed is not seen until the context changes.
    return remember(context) { prefersReducedMotion(context) }
}
