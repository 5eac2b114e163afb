package com.belvavan.backyapp

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.belvavan.backyapp.ui.theme.galleryBackground

/**
 * Activity root: a full-size surface padded for system bars unless drawBehindSystemBars is set.
 */
internal class ActivityRootContent(
    private val activity: MainActivity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Read so that configuration changes trigger recomposition
        activity.configurationChangeVersion.intValue
        // Remembered across recompositions and starts false, so system bar padding applies until
        // it is set.
        val drawBehindSystemBars = remember { mutableStateOf(false) }
        val fillSizeModifier = Modifier.fillMaxSize()
        // When true, inset padding is dropped and content fills the whole window.
        val systemBarsPaddingModifier = if (drawBehindSystemBars.value) {
            Modifier
        } else {
            Modifier.windowInsetsPadding(WindowInsets.systemBars)
        }
        Surface(
            modifier = fillSizeModifier.then(systemBarsPaddingModifier),
            color = galleryBackground
        ) { ActivityInnerContent(activity, drawBehindSystemBars) }
    }
}

/** The surface's content: what onCreate set as the activity's content (the theme around GalleryApp). */
@Composable
internal fun ActivityInnerContent(activity: MainActivity, drawBehindSystemBars: MutableState<Boolean>) {
    activity.innerContent()
}
