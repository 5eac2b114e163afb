/*
 * Draws the same 18 dp white backed-up badge as the green variant, but with the yellow check
 * color.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.components.BackupStatusIcon
import com.belvavan.backyapp.ui.components.backupCheckYellow

@Composable
internal fun BackedUpYellowIcon() {
    BackupStatusIcon(
        true,
        iconSize = 18.dp,
        color = Color.White,
        checkColor = backupCheckYellow
    )
}
