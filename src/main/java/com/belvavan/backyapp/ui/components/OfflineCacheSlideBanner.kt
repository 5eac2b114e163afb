/*
 * A status banner composable shows an icon and a label, and the user can swipe it sideways to
 * dismiss it; two transitions are provided for wrapping it in AnimatedVisibility. While isLoading
 * is true, the caller's icon is replaced by a pulsing download glyph and a shimmer line appears
 * under the row. Each of those runs its own infinite transition, so they animate only while they
 * are composed. Drag state is local to the banner: horizontal drags add up into an offset that
 * moves it, and release either calls the dismiss callback or snaps it back.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The enter expand ends at 900ms while its fade runs to 1000ms; on exit the shrink ends at 900ms
 * while the fade continues to 1400ms.
 */
private const val BANNER_EXPAND_MS = 900
private const val BANNER_FADE_IN_MS = 1000
private const val BANNER_FADE_OUT_MS = 1400
/**
 * Shared gold for the default icon tint, the loading label, the pulse glyph and the shimmer stops.
 */
internal val BannerSparkleGold = Color(0xFFFFD700)

/** Fade + slow height expand, for use with [androidx.compose.animation.AnimatedVisibility]. */
val offlineCacheBannerEnterTransition: EnterTransition = fadeIn(
    animationSpec = tween(BANNER_FADE_IN_MS),
    initialAlpha = 0f
) + expandVertically(
    animationSpec = tween(BANNER_EXPAND_MS)
)

/**
 * Fade and shrink run together, and AnimatedVisibility keeps the content composed until the longer
 * 1400ms fade has finished.
 */
val offlineCacheBannerExitTransition: ExitTransition = fadeOut(
    animationSpec = tween(BANNER_FADE_OUT_MS),
    targetAlpha = 0f
) + shrinkVertically(
    animationSpec = tween(BANNER_EXPAND_MS)
)

/** Soft pulsing download glyph — calm activity indicator. */
@Composable
private fun OfflineCacheBannerActivityIndicator(modifier: Modifier = Modifier) {
    val infinite = rememberInfiniteTransition(label = "offlineCacheBannerPulse")
    // Alpha moves linearly from 0.38 to 0.82 and back, 2600ms each way, so one full pulse takes
    // 5200ms and the glyph never fully disappears.
    val alpha by infinite.animateFloat(
        initialValue = 0.38f,
        targetValue = 0.82f,
        animationSpec = infiniteRepeatable(
            animation = tween(2600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "offlineCacheBannerPulseAlpha"
    )
    Icon(
        imageVector = Icons.Default.CloudDownload,
        contentDescription = null,
        modifier = modifier.size(18.dp),
        tint = BannerSparkleGold.copy(alpha = alpha)
    )
}

/** Thin shimmer track shown under the label while loading. */
@Composable
private fun OfflineCacheBannerShimmerLine(modifier: Modifier = Modifier) {
    val infinite = rememberInfiniteTransition(label = "offlineCacheBannerShimmer")
    // Shift sweeps from -0.6 to 1.6 over 3200ms, then jumps back to -0.6 because of Restart mode.
    val shift by infinite.animateFloat(
        initialValue = -0.6f,
        targetValue = 1.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(3200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "offlineCacheBannerShimmerOffset"
    )
    val goldBase = BannerSparkleGold
    val idle = goldBase.copy(alpha = 0.12f)
    // The band runs from shift*120 to (shift+0.55)*120 raw pixels, so it is 66px wide: at -0.6 it
    // sits at -72..-6, off the left edge, and at 1.6 it sits at 192..258. With the default clamp
    // tile mode, the transparent end stops fill everything outside the band. These positions do
    // not depend on the line's width.
    val brush = Brush.horizontalGradient(
        colorStops = arrayOf(
            0f to Color.Transparent,
            0.35f to goldBase.copy(alpha = 0.22f),
            0.5f to goldBase.copy(alpha = 0.38f),
            0.65f to goldBase.copy(alpha = 0.22f),
            1f to Color.Transparent
        ),
        startX = shift * 120f,
        endX = (shift + 0.55f) * 120f
    )
    // The track is 1.5dp tall with rounded ends. The idle tint is drawn first and the moving brush
    // second, so the highlight paints over the faint base.
    Box(
        modifier = modifier
            .height(1.5.dp)
            .clip(RoundedCornerShape(1.dp))
    ) {
        Box(
            Modifier
                .matchParentSize()
                .background(idle)
        )
        Box(
            Modifier
                .matchParentSize()
                .background(brush)
        )
    }
}

/**
 * AI / offline-cache status line: sparkle icon when idle, pulsing activity + soft shimmer while [isLoading].
 */
@Composable
fun OfflineCacheSlideBanner(
    text: String,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Default.AutoAwesome,
    iconTint: Color = BannerSparkleGold,
    /** When true: animated download affordance + shimmer. */
    isLoading: Boolean = false,
    textColor: Color? = null,
    onClick: (() -> Unit)? = null,
    /** Called when the user swipes the banner sideways past the dismiss threshold. */
    onDismiss: () -> Unit = {}
) {
    val bounceScale by animateFloatAsState(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.5f,
            stiffness = 200f
        ),
        label = "offlineCacheBannerBounce"
    )
    // Kept across recompositions and reset to zero at the start of every drag.
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // The drag handler below lives as long as the banner, so it calls the latest callback.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Converted with the current density, so 80dp becomes 220px at density 2.75.
    val swipeThresholdPx = with(LocalDensity.current) { 80.dp.toPx() }

    // An explicit textColor always wins; otherwise the label is gold while loading and white when
    // idle.
    val labelColor = textColor ?: if (isLoading) {
        BannerSparkleGold
    } else {
        Color.White
    }
    // The offset comes before pointerInput and clickable, so the touch area follows the banner as
    // it is dragged.
    Column(
        modifier = modifier
            .scale(bounceScale)
            .offset { IntOffset(dragOffset.roundToInt(), 0) }
            .pointerInput(Unit) {
                detectHorizontalDragGestures(
                    onDragStart = { dragOffset = 0f },
                    onDragEnd = {
                        if (kotlin.math.abs(dragOffset) > swipeThresholdPx) {
                            currentOnDismiss()
                        } else {
                            dragOffset = 0f
                        }
                    },
                    onHorizontalDrag = { _, delta ->
                        dragOffset = (dragOffset + delta).coerceIn(-500f, 500f)
                    }
                )
            }
            .then(
                if (onClick != null) {
                    // The clickable is attached only when onClick is given, so a banner without
                    // onClick gets no click handling or ripple.
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                }
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // While loading, the caller's icon and iconTint are ignored. Both branches are 18dp,
            // so the label does not move when the state changes.
            if (isLoading) {
                OfflineCacheBannerActivityIndicator()
            } else {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = iconTint
                )
            }
            Text(
                text = text,
                color = labelColor,
                style = MaterialTheme.typography.labelLarge
            )
        }
        if (isLoading) {
            // The shimmer spans the full column width below the row, which adds 5dp of padding
            // plus the 1.5dp track while loading.
            OfflineCacheBannerShimmerLine(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp)
            )
        }
    }
}
