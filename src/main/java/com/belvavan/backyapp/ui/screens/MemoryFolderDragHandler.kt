/*
 * Handles long press and drag on a memory folder tile, reporting window positions by adding the
 * tile's stored window top-left to each tile-relative pointer offset. A long press with no
 * movement ends as onLongClick, whether the gesture finishes or is cancelled. Once any drag event
 * arrives, the end or cancel goes to onDragEnd or onDragCancel instead.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.belvavan.backyapp.ui.MemorySemanticFolder

internal class MemoryFolderDragHandler(
    private val dragDropEnabled: Boolean,
    private val folderForDrag: MemorySemanticFolder?,
    private val onDragStart: (MemorySemanticFolder, Offset) -> Unit,
    private val tileTopLeftInWindow: MutableState<Offset>,
    private val onDragEnd: () -> Unit,
    private val onLongClick: () -> Unit,
    private val onDragCancel: () -> Unit,
    private val onDragMove: (Offset) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!dragDropEnabled) return
        // A tile with no folder to drag installs no detector, so it gets neither drag nor
        // long-click callbacks.
        val folder = folderForDrag ?: return
        var dragged = false
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                dragged = false
                onDragStart(folder, tileTopLeftInWindow.value + offset)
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
