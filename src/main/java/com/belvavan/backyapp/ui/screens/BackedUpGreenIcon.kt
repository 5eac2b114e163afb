/*
 * Draws the backed-up status badge at 18 dp, with a white body and the green check color, passing
 * true as its first argument.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.components.BackupStatusIcon
import com.belvavan.backyapp.ui.components.backupCheckGreen

@Composable
internal fun BackedUpGreenIcon() {
    BackupStatusIcon(
        true,
        iconSize = 18.dp,
        color = Color.White,
        checkColor = backupCheckGreen
    )
}
