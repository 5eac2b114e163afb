package com.belvavan.backyapp.ui.theme

import androidx.compose.ui.graphics.Color

/** The gallery's dark palette: black behind the photos, light text and one blue accent. */
val GalleryBackground = Color(0xFF000000)
val GalleryPrimary = Color(0xFF4C8DF6)
val GalleryOnPrimary = Color(0xFFFFFFFF)
val GalleryOnSecondary = Color(0xFFB8B8B8)
val GalleryAccent = Color(0xFF4C8DF6)
