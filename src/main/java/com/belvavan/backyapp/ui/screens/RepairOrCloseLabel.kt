/*
 * Row-scoped button label that reads "Repair" when repair is possible and "Close" otherwise.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class RepairOrCloseLabel(
    private val canRepair: Boolean
) {
    @Composable
    fun RowScope.Content() {
            Text(if (canRepair) "Repair" else "Close")
    }
}
