/*
 * Shows the given tooltip when run as a suspend block; the coroutine scope argument is not used.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.material3.TooltipState
import kotlinx.coroutines.CoroutineScope

private class TooltipShowAction(
    private val tooltipState: TooltipState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        tooltipState.show()
    }
}
