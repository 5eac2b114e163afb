/*
 * Renders the gallery bottom navigation bar and maps each tab click to an action: Feed, Pictures
 * and Albums animate the shared pager to their page, Search calls onTextSearchClick, and an index
 * with no tab is ignored. The highlighted tab comes from the caller-owned bottomNavSelectedIndex,
 * which this code only reads.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.belvavan.backyapp.ui.components.GalleryBottomNavBar
import com.belvavan.backyapp.ui.components.GalleryBottomNavTab
import com.belvavan.backyapp.ui.components.galleryPagerPageForBottomNavTab

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedVisibilityScope.AlbumsScreenBottomNavContent(
    showOnboarding: Boolean,
    scope: CoroutineScope,
    pagerState: PagerState,
    onTextSearchClick: () -> Unit,
    bottomNavSelectedIndex: MutableIntState,
    memoriesSearchActive: MutableState<Boolean>,
) {
    // Reading intValue here makes this composable recompose whenever the caller changes the
    // selection.
    val selectedIndex = bottomNavSelectedIndex.intValue
    // The click handler is rebuilt only when one of these four keys changes.
    val onTabSelected: (Int) -> Unit = remember(showOnboarding, scope, pagerState, onTextSearchClick) {
        { index: Int ->
            when (GalleryBottomNavTab.fromIndex(index)) {
                null -> {}
                GalleryBottomNavTab.Feed, GalleryBottomNavTab.Pictures, GalleryBottomNavTab.Albums -> {
                    // Gallery tabs scroll the pager; tabs without a pager page do nothing
                    val page = galleryPagerPageForBottomNavTab(GalleryBottomNavTab.fromIndex(index)!!, showOnboarding)
                    if (page != null) {
                        // Both steps run in one coroutine, so the memories search is switched off
                        // right before the scroll starts.
                        scope.launch {
                            memoriesSearchActive.value = false
                            pagerState.animateScrollToPage(page)
                        }
                    }
                }
                GalleryBottomNavTab.Search -> onTextSearchClick()
            }
        }
    }
    GalleryBottomNavBar(
        selectedIndex = selectedIndex,
        onItemClick = onTabSelected,
    )
}
