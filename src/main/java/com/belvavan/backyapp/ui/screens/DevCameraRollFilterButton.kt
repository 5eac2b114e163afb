package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.theme.galleryAccent
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * One dev camera-roll filter toggle in the album header: filled accent while [selected], grey
 * otherwise. A tap calls [onToggle]; the caller owns the filter set.
 */
@Composable
internal fun DevCameraRollFilterButton(
    selected: Boolean,
    contentDescription: String,
    onToggle: () -> Unit,
    icon: @Composable () -> Unit,
) {
    IconToggleButton(
        checked = selected,
        onCheckedChange = { onToggle() },
        modifier = Modifier
            .size(32.dp)
            .semantics { this.contentDescription = contentDescription },
        colors = IconButtonDefaults.iconToggleButtonColors(
            contentColor = galleryOnSecondary,
            checkedContentColor = Color.White,
            checkedContainerColor = galleryAccent,
        ),
    ) {
        icon()
    }
}

/** [set] with [kind] removed when present, added otherwise. */
internal fun toggleFilter(
    set: Set<CameraRollDevFilterKind>,
    kind: CameraRollDevFilterKind,
): Set<CameraRollDevFilterKind> = if (kind in set) set - kind else set + kind
