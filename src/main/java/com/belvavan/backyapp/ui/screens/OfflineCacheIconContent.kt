/*
 * Wraps a fixed offline-cache flag in a callable composable object that draws
 * OfflineCacheStatusIcon with that flag.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import com.belvavan.backyapp.ui.components.OfflineCacheStatusIcon

internal class OfflineCacheIconContent(
    private val offlineCacheEnabled: Boolean
) {
    @Composable
    operator fun invoke() {
        OfflineCacheStatusIcon(offlineCacheEnabled)
    }
}
