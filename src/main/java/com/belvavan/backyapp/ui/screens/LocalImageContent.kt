/*
 * Shows a local gallery item full screen by loading its URI with Coil, with a centred spinner
 * while it loads and a warning icon if loading fails. Callers must pass a Local item, because the
 * cast throws for any other kind.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.SubcomposeAsyncImage
import com.belvavan.backyapp.data.GalleryItem

/** Full-screen viewer: local item preview via Coil. */
@Composable
internal fun LocalImageContent(item: GalleryItem, stillContentScale: ContentScale) {
    // SubcomposeAsyncImage composes the loading or error slot in place of the image until the
    // image succeeds.
    SubcomposeAsyncImage(
        model = (item as GalleryItem.Local).item.uri,
        contentDescription = item.displayName,
        modifier = Modifier.fillMaxSize(),
        loading = {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        },
        error = {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // A null description leaves the warning icon unannounced to accessibility
                // services.
                Icon(Icons.Default.Warning, contentDescription = null)
            }
        },
        contentScale = stillContentScale,
    )
}
