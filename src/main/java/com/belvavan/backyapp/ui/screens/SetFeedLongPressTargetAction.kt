/*
 * Callback that records its captured gallery item as the shared feed long-press target state when
 * invoked.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.data.GalleryItem

private class SetFeedLongPressTargetAction(
    private val item: GalleryItem,
    private val feedLongPressTarget: MutableState<GalleryItem?>,
) : () -> Unit {
    override fun invoke() {
        feedLongPressTarget.value = item
    }
}
