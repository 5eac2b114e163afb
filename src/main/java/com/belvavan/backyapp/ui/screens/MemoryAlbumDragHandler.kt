/*
 * Turns a long press on an album tile into either a drag or a long click. Any drag movement after
 * the long press sets a flag, and that flag decides whether the end or cancel goes to the drag
 * callbacks or to onLongClick. Pointer offsets are relative to the tile, so each is shifted by the
 * tile's window top-left to give window coordinates.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belvavan.backyapp.data.Album

internal class MemoryAlbumDragHandler(
    private val dragDropEnabled: Boolean,
    private val onDragStart: (Album, Offset) -> Unit,
    private val album: Album,
    private val tileTopLeftInWindow: MutableState<Offset>,
    private val onDragEnd: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onDragCancel: () -> Unit,
    private val onDragMove: (Offset) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With drag and drop off, no gesture detector is installed, so long presses are not
        // reported either.
        if (!dragDropEnabled) return
        var dragged = false
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                dragged = false
                onDragStart(album, tileTopLeftInWindow.value + offset)
            },
            onDragEnd = {
                if (dragged) {
                    onDragEnd()
                } else {
                    onLongClick()
                }
            },
            onDragCancel = {
                if (dragged) {
                    onDragCancel()
                } else {
                    onLongClick()
                }
            },
            onDrag = { change, _ ->
                change.consume()
                dragged = true
                onDragMove(tileTopLeftInWindow.value + change.position)
            },
        )
    }
}
