package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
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
            // One description for the whole toggle instead of the button's plus the icon's.
            .clearAndSetSemantics {
                this.contentDescription = contentDescription
                role = Role.Checkbox
                toggleableState = ToggleableState(selected)
                onClick { onToggle(); true }
            },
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
