package com.belvavan.backyapp.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import com.belvavan.backyapp.ui.theme.galleryAccent
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/** Prefs key (main mobile-tour prefs) of the tutorial's step: absent before it ever ran, -1 once done. */
internal const val MAIN_TUTORIAL_STEP_KEY = "main_tutorial_step_v1"

/** What each tutorial step says about the part of the main screen it spotlights. */
private val TUTORIAL_STEP_TEXTS = listOf(
    "Your camera roll: every photo and video on this phone. A check marks what is safe on your PC.",
    "The space left on your PC.",
    "How much of this phone is backed up to your PC.",
    "Start or pause the backup here. It goes on by itself whenever your PC is around.",
    "More: settings, repair and free up space.",
    "Free up space removes from this phone what is already safe on your PC.",
)

/**
 * Starts the main-screen tutorial at step 0 when onboarding has just ended, which is when
 * runMobileTourOnboarding raises the first-connect celebration (it waits for the tutorial), if the
 * tutorial never ran before; an interrupted tutorial goes on at its stored step.
 */
internal fun startMainTutorial(
    showConnectedCelebration: Boolean,
    prefs: SharedPreferences,
    mainTutorialStep: MutableIntState,
) {
    val stored = if (prefs.contains(MAIN_TUTORIAL_STEP_KEY)) prefs.getInt(MAIN_TUTORIAL_STEP_KEY, -1) else null
    when {
        stored != null && stored >= 0 -> mainTutorialStep.intValue = stored
        stored == null && showConnectedCelebration -> {
            mainTutorialStep.intValue = 0
            prefs.edit().putInt(MAIN_TUTORIAL_STEP_KEY, 0).apply()
        }
    }
}

/**
 * The spotlight tutorial over the main screen, steps 0 to 5: it dims the screen except the part
 * of [targets] for the step (grid, disk gauge, backup gauge, play row, overflow button, the menu's
 * free-up row), swallows taps, and explains it on a card whose button goes to the next step, or
 * ends the tutorial after the last. Each step is stored in [prefs] so an interrupted tutorial
 * resumes there; the end stores -1.
 */
@Composable
internal fun MainGalleryTutorialOverlay(
    mainTutorialStep: MutableIntState,
    targets: List<MutableState<LayoutCoordinates?>>,
    prefs: SharedPreferences,
) {
    val step = mainTutorialStep.intValue
    val overlayCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Screen positions, so a target in the menu's popup window lines up too.
    val hole: Rect? = run {
        val target = targets.getOrNull(step)?.value?.takeIf { it.isAttached } ?: return@run null
        val overlay = overlayCoords.value?.takeIf { it.isAttached } ?: return@run null
        Rect(overlay.screenToLocal(target.localToScreen(Offset.Zero)), target.size.toSize())
    }
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { overlayCoords.value = it }
            .pointerInput(Unit, MainGalleryTutorialTapHandler),
    ) {
        Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
            drawRect(Color.Black.copy(alpha = 0.72f))
            hole?.let {
                val pad = 6.dp.toPx()
                drawRoundRect(
                    color = Color.Transparent,
                    topLeft = Offset(it.left - pad, it.top - pad),
                    size = androidx.compose.ui.geometry.Size(it.width + 2 * pad, it.height + 2 * pad),
                    cornerRadius = CornerRadius(12.dp.toPx()),
                    blendMode = BlendMode.Clear,
                )
            }
        }
        // The card sits away from the spotlight: at the bottom unless the target is down there.
        val bottomTarget = hole != null && overlayCoords.value != null &&
            hole.center.y > overlayCoords.value!!.size.height / 2f
        Column(
            Modifier
                .align(if (bottomTarget) Alignment.TopCenter else Alignment.BottomCenter)
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(16.dp)
                .fillMaxWidth()
                .background(Color(0xFF1E1E1E), RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            Text("${step + 1} of ${TUTORIAL_STEP_TEXTS.size}", color = galleryOnSecondary, style = MaterialTheme.typography.labelMedium)
            Text(
                TUTORIAL_STEP_TEXTS.getOrElse(step) { "" },
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.End) {
                Button(
                    onClick = {
                        val next = if (step < TUTORIAL_STEP_TEXTS.size - 1) step + 1 else -1
                        mainTutorialStep.intValue = next
                        prefs.edit().putInt(MAIN_TUTORIAL_STEP_KEY, next).apply()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = galleryAccent),
                ) {
                    with(TutorialStepLabel(step)) { invoke() }
                }
            }
        }
    }
}
