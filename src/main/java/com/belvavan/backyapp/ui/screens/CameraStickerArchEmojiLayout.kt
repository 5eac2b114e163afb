/*
 * Lays out tappable emoji circles along an arch at the bottom of the available space, and each tap
 * passes that emoji's string to onEmojiClick. Positions come from the BoxWithConstraints maximum
 * size, so the arch scales with the container.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI

@Composable
internal fun CameraStickerArch(
    emojis: List<String>,
    onEmojiClick: (String) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Emojis are spread across the width and raised along a sine arch toward the middle
        emojis.forEachIndexed { index, emoji ->
            val ratio = if (emojis.size <= 1) 0.5f else index.toFloat() / (emojis.size - 1).toFloat()
            // Centres span 6% to 94% of the width, so five emojis on 400dp sit at 24, 112, 200,
            // 288 and 376dp.
            val startX = maxWidth * (0.06f + ratio * 0.88f)
            val arch = kotlin.math.sin(ratio * PI).toFloat()
            // The ends sit 54dp above the bottom because sin of 0 and of π is 0, while the middle
            // rises a further 46dp because sin(π/2) is 1.
            val startY = maxHeight - 54.dp - (46.dp * arch)
            Box(
                modifier = Modifier
                    .offset(startX - 27.dp, startY)
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.10f))
                    .clickable { onEmojiClick(emoji) },
                contentAlignment = Alignment.Center,
            ) {
                Text(emoji, fontSize = 30.sp)
            }
        }
    }
}
