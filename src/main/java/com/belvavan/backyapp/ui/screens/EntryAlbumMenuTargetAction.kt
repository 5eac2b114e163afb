/*
 * Zero-argument callback that, when invoked, puts the inline photo entry's album into the shared
 * album menu target state.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.data.Album

internal class EntryAlbumMenuTargetAction(
    private val entry: MemoryInlinePhoto,
    private val memoryAlbumMenuTarget: MutableState<Album?>,
) : () -> Unit {
    override fun invoke() {
        memoryAlbumMenuTarget.value = entry.album
    }
}
