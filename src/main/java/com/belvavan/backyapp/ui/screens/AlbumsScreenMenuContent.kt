/*
 * Builds the entries of the albums screen's overflow dropdown menu inside a caller-supplied
 * ColumnScope. The free-up-space row comes first and reports its layout coordinates into shared
 * state, and the repair, settings and about items follow it. In dev builds, a divider and a block
 * of developer items come last. Every item closes the menu by clearing menuExpanded, then either
 * runs a callback or flips a dialog flag held by the caller. While the main tutorial is on step 5,
 * every item except the free-up-space row is dimmed.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import com.belvavan.backyapp.BuildConfig

/** Closes the menu, then runs the item's action. */
private fun dismissMenuAndRun(onClick: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The flag is cleared before the callback runs, so anything the callback does with
    // menuExpanded happens after the menu is already marked closed.
    menuExpanded.value = false
    onClick()
}

/** Kebab menu entries (tutorial spotlight + dev helpers). */
internal class AlbumsScreenMenuContent(
    private val onFreeUpSpaceClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onAboutClick: () -> Unit,
    private val onDebugClick: () -> Unit,
    private val onDevSettingsClick: () -> Unit,
    private val onDbClick: () -> Unit,
    private val onNetworkClick: () -> Unit,
    private val onDevPingDesktop: () -> Unit,
    private val onDevRelayBytesTest: () -> Unit,
    private val mainTutorialStep: MutableIntState,
    private val tutorialFreeSpaceMenuCoords: MutableState<LayoutCoordinates?>,
    private val menuExpanded: MutableState<Boolean>,
    private val repairInput: MutableState<String>,
    private val showRepairDialog: MutableState<Boolean>,
    private val showConnectionDebugDialog: MutableState<Boolean>,
    private val devTextInput: MutableState<String>,
    private val showDevTextDialog: MutableState<Boolean>,
) {
    /**
     * Click lambdas are remembered in call order. Keep the item order and the IS_DEV branch in
     * place, so each item keeps its own remembered lambda on recomposition.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Only step 5 dims: step 5 gives alpha 0.4, and any other value, 0 included, gives an
        // unmodified Modifier. The free-up-space row never receives this modifier, so it stays at
        // full opacity.
        val mainTutorialChromeModifier = if (mainTutorialStep.intValue == 5) {
            Modifier.alpha(0.4f)
        } else {
            Modifier
        }
        // The remember has no keys, so the lambda built on first composition is reused and the
        // positioning callback keeps the same instance across recompositions.
        val rememberedCapture = remember {
            { coordinates: LayoutCoordinates -> tutorialFreeSpaceMenuCoords.value = coordinates }
        }
        // This callback runs after layout whenever the row's position changes, so
        // tutorialFreeSpaceMenuCoords holds the row's latest coordinates for any code sharing that
        // state.
        val freeUpSpaceMenuBoundsCaptureModifier = Modifier.onGloballyPositioned(rememberedCapture)
        // The remember is keyed on the callback, so a new onFreeUpSpaceClick instance rebuilds the
        // lambda while an unchanged one reuses it.
        val freeUpSpaceMenuDismissAndRun = remember(onFreeUpSpaceClick) {
            { dismissMenuAndRun(onFreeUpSpaceClick, menuExpanded) }
        }
        columnScope.FreeUpSpaceTutorialMenuRow(
            freeUpSpaceMenuBoundsCaptureModifier, freeUpSpaceMenuDismissAndRun,
        )
        val repairItemText: @Composable () -> Unit = { Text("Repair…") }
        // One var is reassigned for every item, but each assignment is its own remember call, so
        // each item keeps a separate slot.
        var itemClick = remember {
            {
                menuExpanded.value = false
                // The input is reset before the dialog flag is set, so the repair dialog always
                // opens with empty text rather than the last entry.
                repairInput.value = ""
                showRepairDialog.value = true
            }
        }
        DropdownMenuItem(
            repairItemText,
            itemClick,
            mainTutorialChromeModifier,
            { Icon(Icons.Filled.Build, contentDescription = null) },
        )
        val settingsItemText: @Composable () -> Unit = { Text("Settings") }
        // The settings, about and most dev items share one pattern: the remember is keyed on their
        // callback, and the lambda goes through dismissMenuAndRun.
        itemClick = remember(onSettingsClick) {
            { dismissMenuAndRun(onSettingsClick, menuExpanded) }
        }
        DropdownMenuItem(
            settingsItemText,
            itemClick,
            mainTutorialChromeModifier,
            { Icon(Icons.Filled.Settings, contentDescription = null) },
        )
        val aboutItemText: @Composable () -> Unit = { Text("About") }
        itemClick = remember(onAboutClick) { { dismissMenuAndRun(onAboutClick, menuExpanded) } }
        DropdownMenuItem(
            aboutItemText,
            itemClick,
            mainTutorialChromeModifier,
            { Icon(Icons.Filled.Info, contentDescription = null) },
        )
        // IS_DEV is a build-time constant, so this branch is either always or never composed in a
        // given build, and the remembered slots after it keep a fixed order.
        if (BuildConfig.IS_DEV) {
            // This draws a 1dp horizontal rule in white at 18% alpha, inset 12dp at each side, to
            // separate the developer items from the regular ones.
            Box(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .height(1.dp)
                    .background(Color.White.copy(alpha = 0.18f)),
            )
            val tutorialResetItemText: @Composable () -> Unit = { Text("Reset tutorial") }
            itemClick = remember {
                {
                    menuExpanded.value = false
                    // Setting step 0 restarts the tutorial from its first step, which is also the
                    // step at which scrollToTutorialPage moves the pager to page 1.
                    mainTutorialStep.intValue = 0
                }
            }
            DropdownMenuItem(
                tutorialResetItemText,
                itemClick,
                mainTutorialChromeModifier,
                { Icon(Icons.Filled.Refresh, contentDescription = null) },
            )
            val connectionDebugItemText: @Composable () -> Unit = { Text("Connection debug") }
            // This lambda only raises a flag; showing the connection debug dialog is left to the
            // caller that owns showConnectionDebugDialog.
            itemClick = remember {
                {
                    menuExpanded.value = false
                    showConnectionDebugDialog.value = true
                }
            }
            // From here to the end of the list, the dev items pass no leading icon.
            DropdownMenuItem(
                connectionDebugItemText,
                itemClick,
                mainTutorialChromeModifier,
            )
            val debugItemText: @Composable () -> Unit = { Text("Debug") }
            itemClick = remember(onDebugClick) { { dismissMenuAndRun(onDebugClick, menuExpanded) } }
            DropdownMenuItem(
                debugItemText,
                itemClick,
                mainTutorialChromeModifier,
            )
            val devSettingsItemText: @Composable () -> Unit = { Text("Dev settings") }
            itemClick = remember(onDevSettingsClick) { { dismissMenuAndRun(onDevSettingsClick, menuExpanded) } }
            DropdownMenuItem(
                devSettingsItemText,
                itemClick,
                mainTutorialChromeModifier,
            )
            val dbItemText: @Composable () -> Unit = { Text("DB") }
            itemClick = remember(onDbClick) { { dismissMenuAndRun(onDbClick, menuExpanded) } }
            DropdownMenuItem(
                dbItemText,
                itemClick,
                mainTutorialChromeModifier,
            )
            val networkItemText: @Composable () -> Unit = { Text("Network") }
            itemClick = remember(onNetworkClick) { { dismissMenuAndRun(onNetworkClick, menuExpanded) } }
            DropdownMenuItem(
                networkItemText,
                itemClick,
                mainTutorialChromeModifier,
            )
            val devTextItemText: @Composable () -> Unit = { Text("Dev text…") }
            itemClick = remember {
                {
                    menuExpanded.value = false
                    // Like repair, the dev text field is cleared before its dialog flag is raised,
                    // so each opening starts blank.
                    devTextInput.value = ""
                    showDevTextDialog.value = true
                }
            }
            DropdownMenuItem(
                devTextItemText,
                itemClick,
                mainTutorialChromeModifier,
            )
            val pingDesktopItemText: @Composable () -> Unit = { Text("Ping desktop") }
            itemClick = remember(onDevPingDesktop) { { dismissMenuAndRun(onDevPingDesktop, menuExpanded) } }
            DropdownMenuItem(
                pingDesktopItemText,
                itemClick,
                mainTutorialChromeModifier,
            )
            val relayBytesTestItemText: @Composable () -> Unit = { Text("Relay bytes test") }
            itemClick = remember(onDevRelayBytesTest) { { dismissMenuAndRun(onDevRelayBytesTest, menuExpanded) } }
            DropdownMenuItem(
                relayBytesTestItemText,
                itemClick,
                mainTutorialChromeModifier,
            )
        }
    }
}
