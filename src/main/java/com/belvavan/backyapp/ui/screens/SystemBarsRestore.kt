/*
 * On dispose, the window's content is set to fit inside the system bar insets again and the system
 * bars are shown, so leaving the screen restores the normal bar layout.
 */
package com.belvavan.backyapp.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private class SystemBarsRestore(
    private val window: Window,
    private val insetsController: WindowInsetsControllerCompat
) : DisposableEffectResult {
    override fun dispose() {
                WindowCompat.setDecorFitsSystemWindows(window, true)
                insetsController.show(WindowInsetsCompat.Type.systemBars())
    }
}
