package com.belvavan.backyapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The files use both spellings; the lower-case ones live here, apart from Color.kt, so that their
// JVM getters do not clash.
val galleryBackground = GalleryBackground
val galleryPrimary = GalleryPrimary
val galleryOnPrimary = GalleryOnPrimary
val galleryOnSecondary = GalleryOnSecondary
val galleryAccent = GalleryAccent

@Composable
fun BackyTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = GalleryPrimary,
            onPrimary = GalleryOnPrimary,
            secondary = GalleryAccent,
            onSecondary = GalleryOnSecondary,
            background = GalleryBackground,
            onBackground = Color.White,
            surface = Color(0xFF121212),
            onSurface = Color.White,
        ),
        content = content,
    )
}
