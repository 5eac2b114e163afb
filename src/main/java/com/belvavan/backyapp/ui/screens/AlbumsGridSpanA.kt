package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.MutableState

/**
 * Turns a per-item span lambda into the index-based form the lazy grid calls; p2 must be a valid
 * index into items.
 */
private class AlbumsGridSpanA(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}

/**
 * Binds one album into a no-argument callback for its click.
 */
internal data class AlbumClickAction(val onAlbumClick: (com.belvavan.backyapp.data.Album) -> Unit, val album: com.belvavan.backyapp.data.Album) : Function0<Unit> {
    override fun invoke() {
        onAlbumClick(album)
    }
}

/**
 * Only ever sets the flag to true.
 */
internal class CameraRollStatsInfoAction(private val showCameraRollStatsInfo: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showCameraRollStatsInfo.value = true
    }
}
