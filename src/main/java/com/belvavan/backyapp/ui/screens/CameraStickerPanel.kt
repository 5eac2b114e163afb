/*
 * Builds a column with a centered caption above CameraStickerArch. It passes a fixed list of five
 * emoji and one click callback built from the View and Context supplied at construction.
 */
package com.belvavan.backyapp.ui.screens

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * Panel that hosts [CameraStickerArch]. Tapping a charm fires a haptic tick and toasts its glyph.
 */
internal class CameraStickerPanel(
    private val viewRoot: View,
    private val context: Context,
) {

    /**
     * Declared as an extension on AnimatedVisibilityScope, so callers need that receiver in scope,
     * for example inside AnimatedVisibility content.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // align(CenterHorizontally) overrides the column's Start alignment for this caption
            // only.
            Text(
                text = "Tap a charm",
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .padding(bottom = 8.dp)
                    .align(Alignment.CenterHorizontally),
                color = galleryOnSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
            val stickers = listOf("🌻", "🍼", "🐞", "🏡", "🌈")
            // Remembered with viewRoot and context as keys, so the lambda keeps its identity
            // across recompositions and is rebuilt only when either changes.
            val onStickerSelected: (String) -> Unit = remember(viewRoot, context) {
                { emoji ->
                    viewRoot.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    // The emoji string itself is the toast text.
                    Toast.makeText(context, emoji, Toast.LENGTH_SHORT).show()
                }
            }
            CameraStickerArch(
                emojis = stickers,
                onEmojiClick = onStickerSelected,
            )
        }
    }
}
