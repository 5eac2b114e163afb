/*
 * Renders the tutorial's forward-button label from the current step number.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TutorialStepLabel(
    private val step: Int,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Steps 5 and above show Done.
        Text(if (step < 5) "Next" else "Done")
    }
}
