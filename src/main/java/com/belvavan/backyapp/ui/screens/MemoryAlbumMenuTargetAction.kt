/*
 * Callback that writes its captured album into the shared album menu target state when invoked,
 * replacing any earlier value.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.data.Album

private class MemoryAlbumMenuTargetAction(
    private val album: Album,
    private val memoryAlbumMenuTarget: MutableState<Album?>,
) : () -> Unit {
    override fun invoke() {
        memoryAlbumMenuTarget.value = album
    }
}
