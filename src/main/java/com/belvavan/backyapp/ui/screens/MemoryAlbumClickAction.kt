/*
 * Callback that passes its captured album to the given album click handler when invoked.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.Album

private class MemoryAlbumClickAction(
    private val onAlbumClick: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        onAlbumClick(album)
    }
}
