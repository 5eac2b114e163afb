package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.imageLoader

/** How a gallery grid lays out its thumbnails. */
internal enum class GalleryViewType {
    /** Rows of square thumbnails. */
    ROW_GRID,
}

/**
 * The image loader for thumbnails of a grid of [viewType]. Every grid uses the app-wide loader
 * that BackyApplication installs (shared client and caches).
 */
@Composable
internal fun calculateRowGridThumbImageLoader(viewType: GalleryViewType): ImageLoader =
    when (viewType) {
        GalleryViewType.ROW_GRID -> LocalContext.current.imageLoader
    }
