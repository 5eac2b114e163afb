package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Swallows taps so they don't reach the content below the overlay. */
internal object MainGalleryTutorialTapHandler : PointerInputEventHandler {
    /**
     * Holds no state, so a single shared instance serves every overlay that uses it.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { })
    }
}
