/*
 * Plays an animated transition around removing a favorite. The current page first slides left,
 * shrinks to zero scale and is covered by a scrim, and only then is the removal callback invoked.
 * When other items remain, the pager settles on a surviving page, which slides in from the right
 * while the scrim fades. The shared running flag is set to true at the start and back to false at
 * the end.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belvavan.backyapp.data.GalleryItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

internal suspend fun runFavoritesUnfavoriteTransition(
    pagerState: PagerState,
    favoritesSlideX: Animatable<Float, AnimationVector1D>,
    favoritesSlideScale: Animatable<Float, AnimationVector1D>,
    favoritesScrimAlpha: Animatable<Float, AnimationVector1D>,
    onRemoveFavorite: (String, String) -> Unit,
    folder: String,
    filename: String,
    slideDistancePx: Float,
    favoritesTransitionRunning: MutableState<Boolean>,
    currentGalleryItems: State<List<GalleryItem>>,
) {
    favoritesTransitionRunning.value = true
    // Page and list size are captured before removal so the shrunken list can be detected and the
    // page index reused.
    val pagerPageAtStart = pagerState.currentPage
    val listSizeAtStart = currentGalleryItems.value.size
    val slideSpec = tween<Float>(
        durationMillis = 260,
        easing = FastOutSlowInEasing,
    )
    // Resets leftover values so the exit animation starts from rest.
    favoritesSlideX.snapTo(0f)
    favoritesSlideScale.snapTo(1f)
    favoritesScrimAlpha.snapTo(0f)
    // coroutineScope waits for slide, zoom and scrim to finish before removal is requested.
    coroutineScope {
        val slide = async { favoritesSlideX.animateTo(-slideDistancePx, slideSpec) }
        val zoom = async { favoritesSlideScale.animateTo(0f, slideSpec) }
        val scrim = async { favoritesScrimAlpha.animateTo(1f, slideSpec) }
        awaitAll(slide, zoom, scrim)
    }
    onRemoveFavorite(folder, filename)
    // With one item or none, nothing remains to slide in, so values are reset without animation.
    if (listSizeAtStart > 1) {
        // Wait (bounded) for the list to shrink after the removal.
        var guard = 0
        // Polls every 16 ms and gives up after 80 tries, about 1.3 s, in case the list never
        // shrinks.
        while (currentGalleryItems.value.size >= listSizeAtStart && guard < 80) {
            delay(16)
            guard++
        }
        val lastIndex = currentGalleryItems.value.lastIndex
        // Removing page 4 of a five-item list leaves lastIndex 3, so target is 3.
        val target = pagerPageAtStart.coerceAtMost(lastIndex)
        pagerState.scrollToPage(target)
        delay(48)
        // The new page enters from 55% of the slide distance to the right while the scrim is still
        // opaque.
        favoritesSlideX.snapTo(slideDistancePx * 0.55f)
        favoritesSlideScale.snapTo(1f)
        coroutineScope {
            val slide = async { favoritesSlideX.animateTo(0f, slideSpec) }
            val scrim = async { favoritesScrimAlpha.animateTo(0f, slideSpec) }
            awaitAll(slide, scrim)
        }
    } else {
        favoritesSlideX.snapTo(0f)
        favoritesSlideScale.snapTo(1f)
        favoritesScrimAlpha.snapTo(0f)
    }
    favoritesTransitionRunning.value = false
}
