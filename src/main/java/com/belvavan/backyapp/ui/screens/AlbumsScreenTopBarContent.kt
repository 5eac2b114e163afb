/*
 * Renders the albums screen's top bar as a callable object: the caller builds it from plain
 * values, callbacks and shared MutableState holders, then invokes it inside an AnimatedVisibility
 * block. The start cluster shows status (Drive, connection with an offline-cache badge, a dev
 * label), and the end cluster holds the overflow button and its DropdownMenu, whose items come
 * from AlbumsScreenMenuContent. Plain constructor values are fixed per instance, so changes appear
 * only when the caller builds a new one. The MutableState holders are shared with the caller and
 * the menu: this code writes menuExpanded and tutorialOverflowCoords and reads mainTutorialStep to
 * decide whether the menu may be dismissed.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupProperties
import com.belvavan.backyapp.BuildConfig
import com.belvavan.backyapp.R
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.ConnectionQualityInfo
import com.belvavan.backyapp.ui.ConnectionUiPhase
import com.belvavan.backyapp.ui.RelayLinkSpeed
import com.belvavan.backyapp.ui.components.ConnectionStatusIndicator
import com.belvavan.backyapp.ui.components.DriveCloudIcon

/** Top row: app icon, Drive status, connection indicator, and overflow menu. */
internal class AlbumsScreenTopBarContent(
    private val driveStatus: DriveStatus,
    private val onDriveLoginClick: () -> Unit,
    private val connectionUiPhase: ConnectionUiPhase,
    private val relayThroughputVisible: Boolean,
    private val relayLinkSpeed: RelayLinkSpeed,
    private val connectionQualityInfo: ConnectionQualityInfo?,
    private val discoveredDesktop: DiscoveredServer?,
    private val offlineCacheEnabled: Boolean,
    private val isOnboardingGetStarted: Boolean,
    private val tutorialOverflowCoords: MutableState<LayoutCoordinates?>,
    private val menuExpanded: MutableState<Boolean>,
    private val mainTutorialStep: MutableIntState,
    private val onFreeUpSpaceClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onAboutClick: () -> Unit,
    private val onDebugClick: () -> Unit,
    private val onDevSettingsClick: () -> Unit,
    private val onDbClick: () -> Unit,
    private val onNetworkClick: () -> Unit,
    private val onDevPingDesktop: () -> Unit,
    private val onDevRelayBytesTest: () -> Unit,
    private val tutorialFreeSpaceMenuCoords: MutableState<LayoutCoordinates?>,
    private val repairInput: MutableState<String>,
    private val showRepairDialog: MutableState<Boolean>,
    private val showConnectionDebugDialog: MutableState<Boolean>,
    private val devTextInput: MutableState<String>,
    private val showDevTextDialog: MutableState<Boolean>,
) {
    /**
     * Called from AnimatedVisibility content with its scope. The scope argument is not used.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // SpaceBetween pushes the status cluster to the start edge and the overflow cluster to the
        // end edge, with any spare width between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Children are centered vertically, so the 19dp app image lines up with the taller
            // Drive and connection widgets, with 4dp gaps between them.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Crop scales the image to fill the 19dp square before the circle clip trims the
                // corners, so no letterboxing shows inside the circle.
                Image(
                    painter = painterResource(R.drawable.ic_launcher_foreground_image),
                    contentDescription = "Backy",
                    modifier = Modifier
                        .size(19.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                // The click does something only for DriveStatus.NotConnected; for any other status
                // the lambda does nothing, so the icon acts purely as a display.
                DriveCloudIcon(
                    status = driveStatus,
                    onClick = {
                        if (driveStatus is DriveStatus.NotConnected) {
                            // Starting the login is left entirely to the caller's callback; this
                            // class does not change driveStatus itself.
                            onDriveLoginClick()
                        }
                    },
                )
                // Both speeds are always passed from relayLinkSpeed, and showThroughput decides
                // whether they appear; linkUrl is null whenever no desktop has been discovered,
                // because of the safe call.
                ConnectionStatusIndicator(
                    phase = connectionUiPhase,
                    upBps = relayLinkSpeed.upBps,
                    downBps = relayLinkSpeed.downBps,
                    showThroughput = relayThroughputVisible,
                    qualityInfo = connectionQualityInfo,
                    linkUrl = discoveredDesktop?.url(),
                ) {
                    // Builds a fresh OfflineCacheIconContent on each recomposition and invokes it
                    // at once, the same construct-then-invoke pattern this class uses.
                    OfflineCacheIconContent(offlineCacheEnabled)()
                }
                // IS_DEV is fixed at build time, so the red label exists only in builds where it
                // is true.
                if (BuildConfig.IS_DEV) {
                    Text(
                        text = "dev",
                        modifier = Modifier.padding(start = 2.dp),
                        color = Color.Red,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // Top alignment keeps the overflow button pinned to the top of this cluster instead of
            // centering it.
            Row(
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The Box wraps the button and the menu together so that the DropdownMenu is
                // anchored to the button's position.
                Box(contentAlignment = Alignment.TopStart) {
                    // During the onboarding get-started state the button is disabled, and onClick
                    // also checks the flag. Its coordinates are written on every layout pass so
                    // that code sharing tutorialOverflowCoords can read where the button sits.
                    IconButton(
                        onClick = {
                            if (!(isOnboardingGetStarted)) {
                                // DropdownMenu reads menuExpanded.value during composition, so
                                // this write makes the bar recompose with the menu open.
                                menuExpanded.value = true
                            }
                        },
                        modifier = Modifier.onGloballyPositioned { coordinates ->
                            tutorialOverflowCoords.value = coordinates
                        },
                        enabled = !(isOnboardingGetStarted),
                    ) {
                        // With an explicit tint, the icon keeps the same black colour whether or
                        // not the button is enabled.
                        Icon(
                            Icons.Filled.MoreVert,
                            contentDescription = "More",
                            tint = Color.Black,
                        )
                    }
                    // While mainTutorialStep is 5, back press, outside taps and onDismissRequest
                    // are all blocked, so the menu stays open until something writes false to
                    // menuExpanded.
                    DropdownMenu(
                        expanded = menuExpanded.value,
                        onDismissRequest = {
                            if (mainTutorialStep.intValue != 5) {
                                // For every other step, any dismiss request closes the menu by
                                // clearing the shared flag.
                                menuExpanded.value = false
                            }
                        },
                        properties = PopupProperties(
                            dismissOnBackPress = mainTutorialStep.intValue != 5,
                            dismissOnClickOutside = mainTutorialStep.intValue != 5,
                            clippingEnabled = true,
                        ),
                    ) {
                        // `this` is the DropdownMenu's ColumnScope, so the menu content lays its
                        // items out in the menu's column. The dialog flags and text inputs pass
                        // straight through; this class neither reads nor writes them.
                        AlbumsScreenMenuContent(
                            onFreeUpSpaceClick = onFreeUpSpaceClick,
                            onSettingsClick = onSettingsClick,
                            onAboutClick = onAboutClick,
                            onDebugClick = onDebugClick,
                            onDevSettingsClick = onDevSettingsClick,
                            onDbClick = onDbClick,
                            onNetworkClick = onNetworkClick,
                            onDevPingDesktop = onDevPingDesktop,
                            onDevRelayBytesTest = onDevRelayBytesTest,
                            mainTutorialStep = mainTutorialStep,
                            tutorialFreeSpaceMenuCoords = tutorialFreeSpaceMenuCoords,
                            menuExpanded = menuExpanded,
                            repairInput = repairInput,
                            showRepairDialog = showRepairDialog,
                            showConnectionDebugDialog = showConnectionDebugDialog,
                            devTextInput = devTextInput,
                            showDevTextDialog = showDevTextDialog,
                        )(this)
                    }
                }
            }
        }
    }
}
