package com.belvavan.backyapp.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.OfflinePin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage

/**
 * Two overlapping photo cards framed in a folder sheet.
 */
@Composable
fun ExplorerStyleMemoryFolderIcon(
    coverUris: List<String>,
    title: String,
    modifier: Modifier = Modifier,
    /**
     * When non-null, drawn centered above the front pocket; also suppresses the empty placeholder
     * when there is no thumbnail uri.
     */
    emptyCenterContent: (@Composable () -> Unit)? = null,
    /** Optional cache-state hint for the folder chip (small corner badge). */
    offlineCacheOverlay: OfflineCacheOverlay? = null,
) {
    // maxWidth and maxHeight come from these outer constraints, before the 6/8 dp padding below.
    // At 100 x 120 dp, the front card is 46 x 61.2 dp, the back card 44 x 58.8 dp, and the cards'
    // vertical offset is about 19 dp. The fillMax fractions on the sibling boxes apply to the
    // padded area instead (88 x 104 dp).
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Read here: the nested layout scopes below may not reach BoxWithConstraintsScope implicitly.
        val maxWidth = this.maxWidth
        val maxHeight = this.maxHeight
        Box(
            modifier = Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 8.dp),
        ) {
            // Folder sheet, aligned to the bottom so the tab above can sit in the top 16% it
            // leaves free.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.94f)
                    .fillMaxHeight(0.84f)
                    .align(Alignment.BottomCenter)
                    .border(1.dp, Color(0xFFC29B2E), RoundedCornerShape(10.dp))
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFFF0CF66),
                                Color(0xFFE5BE4B),
                            ),
                        ),
                        shape = RoundedCornerShape(10.dp),
                    ),
            )

            // The padding comes after the size fractions, so it insets the tab inside its 40% x
            // 12% slot.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.40f)
                    .fillMaxHeight(0.12f)
                    .align(Alignment.TopStart)
                    .padding(start = 8.dp, top = 2.dp)
                    .border(
                        1.dp,
                        Color(0xFFB28827).copy(alpha = 0.55f),
                        RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomEnd = 2.dp),
                    )
                    .background(
                        Color(0xFFD8B044),
                        RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp, bottomEnd = 2.dp),
                    ),
            )

            // Inner recess line suggests folder interior depth.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.56f)
                    .height(maxHeight * 0.30f)
                    .align(Alignment.Center)
                    .offset(y = -maxHeight * 0.08f)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFF8C6B1B).copy(alpha = 0.18f)),
            )

            // Blank uris are dropped before picking, so ["", "a"] gives front = "a".
            val covers = coverUris.filter { it.isNotBlank() }
            val front = covers.firstOrNull()
            // With one usable cover, back repeats front, so a single thumbnail still draws as two
            // stacked cards.
            val back = covers.drop(1).firstOrNull() ?: front

            if (front != null) {
                // back falls back to front, so it is non-null whenever front is, and this branch
                // always runs inside the outer one.
                if (back != null) {
                    // Drawn before the front card so the front card overlaps it. The +12° tilt and
                    // rightward shift fan it out behind.
                    ExplorerPhotoCard(
                        uri = back,
                        title = title,
                        modifier = Modifier
                            .width(maxWidth * 0.44f)
                            .height(maxHeight * 0.49f)
                            .align(Alignment.Center)
                            .offset(x = maxWidth * 0.15f, y = -maxHeight * 0.14f)
                            .graphicsLayer(rotationZ = 12f),
                        fallbackTint = Color(0xFF9E9E9E),
                    )
                }
                // Slightly larger than the back card, nudged left and tilted -2°, so its edges
                // stay visible over the back card.
                ExplorerPhotoCard(
                    uri = front,
                    title = title,
                    modifier = Modifier
                        .width(maxWidth * 0.46f)
                        .height(maxHeight * 0.51f)
                        .align(Alignment.Center)
                        .offset(x = -maxWidth * 0.03f, y = -maxHeight * 0.16f)
                        .graphicsLayer(rotationZ = -2f),
                    fallbackTint = Color(0xFF8E8E8E),
                )
            } else {
                // Empty pocket placeholder when there are no thumbnails.
                if (emptyCenterContent == null) {
                    // Only drawn when there are no covers and no emptyCenterContent, so custom
                    // center content replaces this grey pocket.
                    Box(
                        modifier = Modifier
                            .width(maxWidth * 0.32f)
                            .height(maxHeight * 0.34f)
                            .align(Alignment.Center)
                            .offset(y = -maxHeight * 0.12f)
                            .clip(RoundedCornerShape(3.dp))
                            .background(Color(0xFFF3F3F3))
                            .border(1.dp, Color(0xFFD6D6D6), RoundedCornerShape(3.dp)),
                    )
                }
            }

            // Front pocket with tighter top corners than the sheet.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.94f)
                    .fillMaxHeight(0.42f)
                    .align(Alignment.BottomCenter)
                    .border(
                        1.dp,
                        Color(0xFFCAA22E).copy(alpha = 0.72f),
                        RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp, bottomStart = 10.dp, bottomEnd = 10.dp),
                    )
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color(0xFFF8DE81),
                                Color(0xFFE8C34E),
                            ),
                        ),
                        shape = RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp, bottomStart = 10.dp, bottomEnd = 10.dp),
                    ),
            )

            // Drawn after the pocket so it sits on top. This runs whether or not covers exist, so
            // the content can overlap the photo cards.
            if (emptyCenterContent != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Lifts the content by 6% of the outer height so it sits over the pocket's
                    // upper area rather than the exact center.
                    Box(modifier = Modifier.offset(y = -maxHeight * 0.06f)) {
                        emptyCenterContent()
                    }
                }
            }
            // This box copies the pocket's size and bottom-center alignment, so BottomEnd lands
            // the badge in the pocket's lower-right corner.
            if (offlineCacheOverlay != null) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth(0.94f)
                            .fillMaxHeight(0.42f)
                            .align(Alignment.BottomCenter),
                ) {
                    OfflineCacheFolderBadge(
                        overlay = offlineCacheOverlay,
                        modifier =
                            Modifier
                                .align(Alignment.BottomEnd)
                                .padding(end = 4.dp, bottom = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * An 18 dp white disc around a 12 dp glyph keeps the badge readable on the yellow pocket.
 */
@Composable
fun OfflineCacheFolderBadge(
    overlay: OfflineCacheOverlay,
    modifier: Modifier = Modifier,
) {
    val accent = Color(0xFF2E5C3E)
    Box(
        modifier = modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.95f))
            .border(width = 0.5.dp, color = accent.copy(alpha = 0.35f), shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when (overlay) {
            OfflineCacheOverlay.Partial ->
                Canvas(modifier = Modifier.size(12.dp)) {
                    // Half-filled circle: right half filled, full outline.
                    val r = size.minDimension / 2f
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    // The -90° start and 180° sweep draw clockwise from the top, filling the right
                    // half.
                    drawArc(
                        color = accent,
                        startAngle = -90f,
                        sweepAngle = 180f,
                        useCenter = true,
                        topLeft = Offset(cx - r, cy - r),
                        size = Size(r * 2, r * 2),
                    )
                    // The stroke width is in pixels, not dp, so the outline gets thinner relative
                    // to the badge on denser screens.
                    drawCircle(color = accent, radius = r, style = Stroke(width = 1.5f))
                }
            OfflineCacheOverlay.ThumbsFull ->
                Icon(
                    imageVector = Icons.Filled.OfflinePin,
                    contentDescription = "All thumbnails cached",
                    modifier = Modifier.size(12.dp),
                    tint = accent,
                )
            OfflineCacheOverlay.FullyPlayable ->
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = "Fully cached for offline playback",
                    modifier = Modifier.size(12.dp),
                    tint = accent,
                )
        }
    }
}

@Composable
fun OfflineCacheOverlayLegend(
    modifier: Modifier = Modifier,
    color: Color = Color.White.copy(alpha = 0.6f),
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Album folder indicators",
            color = color.copy(alpha = 0.85f),
            style = MaterialTheme.typography.labelSmall,
        )
        OfflineCacheOverlayLegendTooltipContent(color)
    }
}

@Composable
fun OfflineCacheOverlayLegendTooltipContent(
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OfflineCacheOverlayLegendRow(OfflineCacheOverlay.Partial, "Some items cached", color)
        OfflineCacheOverlayLegendRow(OfflineCacheOverlay.ThumbsFull, "All thumbnails cached", color)
        OfflineCacheOverlayLegendRow(
            OfflineCacheOverlay.FullyPlayable,
            "All thumbnails and playable videos cached",
            color,
        )
    }
}

/**
 * Reuses the same badge as the folder icon so the legend matches what the folders show.
 */
@Composable
private fun OfflineCacheOverlayLegendRow(overlay: OfflineCacheOverlay, text: String, color: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OfflineCacheFolderBadge(overlay)
        Text(
            text = text,
            color = color,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun ExplorerPhotoCard(
    uri: String,
    title: String,
    modifier: Modifier = Modifier,
    fallbackTint: Color,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .background(Color(0xFFF6F6F6))
            .border(1.dp, Color(0xFFDCDCDC), RoundedCornerShape(3.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // title is the description for every card, so a folder with two cards announces it twice.
        // The loading slot is an empty box, so the card's light background shows until the image
        // arrives.
        SubcomposeAsyncImage(
            model = uri,
            contentDescription = title,
            modifier = Modifier.fillMaxSize(),
            loading = {
                Box(modifier = Modifier.fillMaxSize())
            },
            error = {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shown when the image fails to load. The tint differs per card so the two
                    // fallbacks stay distinguishable where they overlap.
                    Icon(
                        imageVector = Icons.Default.Folder,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = fallbackTint,
                    )
                }
            },
            contentScale = ContentScale.Crop,
        )
    }
}
