package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.Album

/**
 * Binds one album into a no-argument callback for its click.
 */
private class AlbumClickAction(
    private val onAlbumClick: (Album) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        onAlbumClick(album)
    }
}
