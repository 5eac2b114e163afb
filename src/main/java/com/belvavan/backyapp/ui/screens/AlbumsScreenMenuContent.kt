package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp

import com.belvavan.backyapp.BuildConfig

/** Closes the menu, then runs the item's action. */
private fun dismissMenuAndRun(onClick: () -> Unit, menuExpanded: MutableState<Boolean>) {
    // The menu is closed before the action runs, so the menu state is already false even if
    // onClick throws or opens another screen.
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
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Remembered slots and replace groups are read back in call order. Keep every
     * startReplaceGroup paired with its endReplaceGroup, and keep the item order and the IS_DEV
     * branch in place. Reordering them makes an item read another item's remembered lambda on
     * recomposition.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer, changedFlags: Int) {
        var dirty = changedFlags
        // When the caller passed no change bits for columnScope, they are filled in from
        // composer.changed so the skip check below has a value to test.
        if ((changedFlags and 6) == 0) {
            dirty = changedFlags or (if (composer.changed(columnScope)) 4 else 2)
        }
        // The whole body is skipped only when the composer is skipping and the flags show no
        // change. The items then keep their previous output and click lambdas.
        if ((dirty and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The trace start here is matched by traceEventEnd at the end of this branch. Both run
            // only while tracing is in progress.
            if (isTraceInProgress()) {
                traceEventStart(
                    1175852696,
                    dirty,
                    -1,
                    "com.belvavan.backyapp.ui.screens.AlbumsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AlbumsScreen.kt:578)",
                )
            }
            // During tutorial step 5, ordinary entries are drawn at 40% opacity. The free-up-space
            // row is not given this modifier, so it stays at full opacity beside the dimmed items.
            val mainTutorialChromeModifier = if (mainTutorialStep.intValue == 5) {
                Modifier.alpha(0.4f)
            } else {
                Modifier
            }
            composer.startReplaceGroup(1942621030)
            val coordsState = tutorialFreeSpaceMenuCoords
            // This is remembered with no key. The capture stays bound to the
            // tutorialFreeSpaceMenuCoords object seen on first composition and keeps writing that
            // row's latest coordinates into it.
            var rememberedCapture = composer.rememberedValue()
            if (rememberedCapture == Composer.Companion.Empty) {
                rememberedCapture = { coordinates: LayoutCoordinates -> coordsState.value = coordinates }
                composer.updateRememberedValue(rememberedCapture)
            }
            @Suppress("UNCHECKED_CAST")
            val freeUpSpaceMenuBoundsCaptureModifier = rememberedCapture as (LayoutCoordinates) -> Unit
            composer.endReplaceGroup()
            composer.startReplaceGroup(1942623563)
            // It is keyed only on onFreeUpSpaceClick. A new callback instance rebuilds the lambda,
            // while the captured menuExpanded stays the one from first composition.
            val freeUpSpaceChanged = composer.changed(onFreeUpSpaceClick)
            val freeUpSpaceClick = onFreeUpSpaceClick
            val freeUpSpaceMenuExpanded = menuExpanded
            var rememberedFreeUpSpace = composer.rememberedValue()
            if (freeUpSpaceChanged || rememberedFreeUpSpace == Composer.Companion.Empty) {
                rememberedFreeUpSpace = { dismissMenuAndRun(freeUpSpaceClick, freeUpSpaceMenuExpanded) }
                composer.updateRememberedValue(rememberedFreeUpSpace)
            }
            @Suppress("UNCHECKED_CAST")
            val freeUpSpaceMenuDismissAndRun = rememberedFreeUpSpace as () -> Unit
            composer.endReplaceGroup()
            columnScope.FreeUpSpaceTutorialMenuRow(
                freeUpSpaceMenuBoundsCaptureModifier, freeUpSpaceMenuDismissAndRun, composer, (dirty and 14) or 48,
            )
            val repairItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_2$app_prodRelease`()
            composer.startReplaceGroup(1942639327)
            val repairMenuExpanded = menuExpanded
            val repairInputState = repairInput
            val repairDialogState = showRepairDialog
            var rememberedRepair = composer.rememberedValue()
            // Repair has no outside callback, so it is remembered once. The order is: close the
            // menu, clear the previous input, then show the dialog. The dialog therefore always
            // opens with an empty field.
            if (rememberedRepair == Composer.Companion.Empty) {
                rememberedRepair = {
                    repairMenuExpanded.value = false
                    repairInputState.value = ""
                    repairDialogState.value = true
                }
                composer.updateRememberedValue(rememberedRepair)
            }
            @Suppress("UNCHECKED_CAST")
            var itemClick = rememberedRepair as () -> Unit
            composer.endReplaceGroup()
            DropdownMenuItem(
                repairItemText,
                itemClick,
                mainTutorialChromeModifier,
                `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_3$app_prodRelease`(),
                null,
                false,
                null,
                null,
                null,
                composer,
                3126,
                496,
            )
            val settingsItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_4$app_prodRelease`()
            composer.startReplaceGroup(1942656808)
            // Settings, About and the callback-based dev entries follow the same rule: the lambda
            // is rebuilt only when their callback instance changes, and each goes through
            // dismissMenuAndRun.
            val settingsChanged = composer.changed(onSettingsClick)
            val settingsClick = onSettingsClick
            val settingsMenuExpanded = menuExpanded
            var rememberedSettings = composer.rememberedValue()
            if (settingsChanged || rememberedSettings == Composer.Companion.Empty) {
                rememberedSettings =
                    { dismissMenuAndRun(settingsClick, settingsMenuExpanded) }
                composer.updateRememberedValue(rememberedSettings)
            }
            @Suppress("UNCHECKED_CAST")
            itemClick = rememberedSettings as () -> Unit
            composer.endReplaceGroup()
            DropdownMenuItem(
                settingsItemText,
                itemClick,
                mainTutorialChromeModifier,
                `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_5$app_prodRelease`(),
                null,
                false,
                null,
                null,
                null,
                composer,
                3078,
                496,
            )
            val aboutItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_6$app_prodRelease`()
            composer.startReplaceGroup(1942672357)
            val aboutChanged = composer.changed(onAboutClick)
            val aboutClick = onAboutClick
            val aboutMenuExpanded = menuExpanded
            var rememberedAbout = composer.rememberedValue()
            if (aboutChanged || rememberedAbout == Composer.Companion.Empty) {
                rememberedAbout = { dismissMenuAndRun(aboutClick, aboutMenuExpanded) }
                composer.updateRememberedValue(rememberedAbout)
            }
            @Suppress("UNCHECKED_CAST")
            itemClick = rememberedAbout as () -> Unit
            composer.endReplaceGroup()
            DropdownMenuItem(
                aboutItemText,
                itemClick,
                mainTutorialChromeModifier,
                `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_7$app_prodRelease`(),
                null,
                false,
                null,
                null,
                null,
                composer,
                3078,
                496,
            )
            // With IS_DEV false, only free-up-space, repair, settings and about are shown. The
            // divider and every entry below exist only in dev builds.
            if (BuildConfig.IS_DEV) {
                // This is a 1 dp divider line, white at 18% alpha, with 12 dp horizontal and 4 dp
                // vertical padding, that separates the dev entries.
                Box(
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .height(1.dp)
                        .background(Color.White.copy(alpha = 0.18f)),
                    composer,
                    6,
                )
                val tutorialResetItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_8$app_prodRelease`()
                composer.startReplaceGroup(1942709815)
                val tutorialResetMenuExpanded = menuExpanded
                val tutorialStepState = mainTutorialStep
                var rememberedTutorialReset = composer.rememberedValue()
                // Resetting sets the tutorial step to 0. That is the step at which
                // scrollToTutorialPage moves the pager to page 1, and at which the step-5 dimming
                // no longer applies.
                if (rememberedTutorialReset == Composer.Companion.Empty) {
                    rememberedTutorialReset = {
                        tutorialResetMenuExpanded.value = false
                        tutorialStepState.intValue = 0
                    }
                    composer.updateRememberedValue(rememberedTutorialReset)
                }
                @Suppress("UNCHECKED_CAST")
                itemClick = rememberedTutorialReset as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    tutorialResetItemText,
                    itemClick,
                    mainTutorialChromeModifier,
                    `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_9$app_prodRelease`(),
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    3126,
                    496,
                )
                val connectionDebugItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_10$app_prodRelease`()
                composer.startReplaceGroup(1942722627)
                val connectionDebugMenuExpanded = menuExpanded
                val connectionDebugDialogState = showConnectionDebugDialog
                var rememberedConnectionDebug = composer.rememberedValue()
                // This only flips local flags: the menu closes, then the connection debug dialog
                // is requested. No caller callback is involved, so nothing needs to key the
                // remember.
                if (rememberedConnectionDebug == Composer.Companion.Empty) {
                    rememberedConnectionDebug = {
                        connectionDebugMenuExpanded.value = false
                        connectionDebugDialogState.value = true
                    }
                    composer.updateRememberedValue(rememberedConnectionDebug)
                }
                @Suppress("UNCHECKED_CAST")
                itemClick = rememberedConnectionDebug as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    connectionDebugItemText,
                    itemClick,
                    mainTutorialChromeModifier,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    54,
                    504,
                )
                val debugItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_11$app_prodRelease`()
                composer.startReplaceGroup(1942735633)
                val debugChanged = composer.changed(onDebugClick)
                val debugClick = onDebugClick
                val debugMenuExpanded = menuExpanded
                var rememberedDebug = composer.rememberedValue()
                if (debugChanged || rememberedDebug == Composer.Companion.Empty) {
                    rememberedDebug = { dismissMenuAndRun(debugClick, debugMenuExpanded) }
                    composer.updateRememberedValue(rememberedDebug)
                }
                @Suppress("UNCHECKED_CAST")
                itemClick = rememberedDebug as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    debugItemText,
                    itemClick,
                    mainTutorialChromeModifier,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    6,
                    504,
                )
                val devSettingsItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_12$app_prodRelease`()
                composer.startReplaceGroup(1942748311)
                val devSettingsChanged = composer.changed(onDevSettingsClick)
                val devSettingsClick = onDevSettingsClick
                val devSettingsMenuExpanded = menuExpanded
                var rememberedDevSettings = composer.rememberedValue()
                if (devSettingsChanged || rememberedDevSettings == Composer.Companion.Empty) {
                    rememberedDevSettings = { dismissMenuAndRun(devSettingsClick, devSettingsMenuExpanded) }
                    composer.updateRememberedValue(rememberedDevSettings)
                }
                @Suppress("UNCHECKED_CAST")
                itemClick = rememberedDevSettings as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    devSettingsItemText,
                    itemClick,
                    mainTutorialChromeModifier,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    6,
                    504,
                )
                val dbItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_13$app_prodRelease`()
                composer.startReplaceGroup(1942760846)
                val dbChanged = composer.changed(onDbClick)
                val dbClick = onDbClick
                val dbMenuExpanded = menuExpanded
                var rememberedDb = composer.rememberedValue()
                if (dbChanged || rememberedDb == Composer.Companion.Empty) {
                    rememberedDb = { dismissMenuAndRun(dbClick, dbMenuExpanded) }
                    composer.updateRememberedValue(rememberedDb)
                }
                @Suppress("UNCHECKED_CAST")
                itemClick = rememberedDb as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    dbItemText,
                    itemClick,
                    mainTutorialChromeModifier,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    6,
                    504,
                )
                val networkItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_14$app_prodRelease`()
                composer.startReplaceGroup(1942773267)
                val networkChanged = composer.changed(onNetworkClick)
                val networkClick = onNetworkClick
                val networkMenuExpanded = menuExpanded
                var rememberedNetwork = composer.rememberedValue()
                if (networkChanged || rememberedNetwork == Composer.Companion.Empty) {
                    rememberedNetwork = { dismissMenuAndRun(networkClick, networkMenuExpanded) }
                    composer.updateRememberedValue(rememberedNetwork)
                }
                @Suppress("UNCHECKED_CAST")
                itemClick = rememberedNetwork as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    networkItemText,
                    itemClick,
                    mainTutorialChromeModifier,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    6,
                    504,
                )
                val devTextItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_15$app_prodRelease`()
                composer.startReplaceGroup(1942786353)
                val devTextMenuExpanded = menuExpanded
                val devTextInputState = devTextInput
                val devTextDialogState = showDevTextDialog
                var rememberedDevText = composer.rememberedValue()
                // This matches the repair entry. The input is cleared before the dialog flag is
                // set, so a reopened dev text dialog never shows the last text.
                if (rememberedDevText == Composer.Companion.Empty) {
                    rememberedDevText = {
                        devTextMenuExpanded.value = false
                        devTextInputState.value = ""
                        devTextDialogState.value = true
                    }
                    composer.updateRememberedValue(rememberedDevText)
                }
                @Suppress("UNCHECKED_CAST")
                itemClick = rememberedDevText as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    devTextItemText,
                    itemClick,
                    mainTutorialChromeModifier,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    54,
                    504,
                )
                val pingDesktopItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_16$app_prodRelease`()
                composer.startReplaceGroup(1942801269)
                val pingDesktopChanged = composer.changed(onDevPingDesktop)
                val pingDesktopClick = onDevPingDesktop
                val pingDesktopMenuExpanded = menuExpanded
                var rememberedPingDesktop = composer.rememberedValue()
                if (pingDesktopChanged || rememberedPingDesktop == Composer.Companion.Empty) {
                    rememberedPingDesktop = { dismissMenuAndRun(pingDesktopClick, pingDesktopMenuExpanded) }
                    composer.updateRememberedValue(rememberedPingDesktop)
                }
                @Suppress("UNCHECKED_CAST")
                itemClick = rememberedPingDesktop as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    pingDesktopItemText,
                    itemClick,
                    mainTutorialChromeModifier,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    6,
                    504,
                )
                val relayBytesTestItemText = `ComposableSingletons$AlbumsScreenKt`.INSTANCE.`getLambda_17$app_prodRelease`()
                composer.startReplaceGroup(1942814840)
                val relayBytesTestChanged = composer.changed(onDevRelayBytesTest)
                val relayBytesTestClick = onDevRelayBytesTest
                val relayBytesTestMenuExpanded = menuExpanded
                var rememberedRelayBytesTest = composer.rememberedValue()
                if (relayBytesTestChanged || rememberedRelayBytesTest == Composer.Companion.Empty) {
                    rememberedRelayBytesTest = { dismissMenuAndRun(relayBytesTestClick, relayBytesTestMenuExpanded) }
                    composer.updateRememberedValue(rememberedRelayBytesTest)
                }
                @Suppress("UNCHECKED_CAST")
                itemClick = rememberedRelayBytesTest as () -> Unit
                composer.endReplaceGroup()
                DropdownMenuItem(
                    relayBytesTestItemText,
                    itemClick,
                    mainTutorialChromeModifier,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    6,
                    504,
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
