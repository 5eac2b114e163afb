package com.belvavan.backyapp.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.media3.ui.PlayerView

/** PlayerView that never consumes touch so the parent receives gestures. */
internal class TouchPassthroughPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : PlayerView(context, attrs) {
    /**
     * Returning false from both lets touches reach the parent instead of the player's controls.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false
    override fun onTouchEvent(event: MotionEvent): Boolean = false
}
