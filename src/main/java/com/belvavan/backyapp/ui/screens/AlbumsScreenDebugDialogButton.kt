/*
 * Draws a text button that closes the connection debug dialog by setting its shared flag to false.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class AlbumsScreenDebugDialogButton(
    private val showConnectionDebugDialog: MutableState<Boolean>
) {

    @Composable operator fun invoke() {
        // With no keys, the click lambda is created once and always writes to the state given at
        // construction.
        val onClick = remember {
            {
                showConnectionDebugDialog.value = false
            }
        }
        TextButton(
            onClick = onClick,
            content = AlbumsScreenSlots.debugDialogButtonContent
        )
    }
}

/** Fixed content of the connection debug dialog's button. */
internal object AlbumsScreenSlots {
    val debugDialogButtonContent: @Composable RowScope.() -> Unit = { Text("Close") }
}
