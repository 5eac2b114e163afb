package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.Album

/**
 * Turns a per-item span lambda into the index-based form the lazy grid calls; index must be a valid
 * index into items, and an out-of-range index throws.
 */
private class AlbumsGridSpan(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}

/**
 * Binds one album into a no-argument callback for its click.
 */
internal data class AlbumClickAction(val onAlbumClick: (Album) -> Unit, val album: Album) : Function0<Unit> {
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
