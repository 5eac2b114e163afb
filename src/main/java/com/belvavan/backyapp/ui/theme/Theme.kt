package com.belvavan.backyapp.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The gallery's dark palette: black behind the photos, light text and one blue accent. */
val GalleryBackground = Color(0xFF000000)
val GalleryPrimary = Color(0xFF4C8DF6)
val GalleryOnPrimary = Color(0xFFFFFFFF)
val GalleryOnSecondary = Color(0xFFB8B8B8)
val GalleryAccent = Color(0xFF4C8DF6)

// The files use both spellings.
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
