/*
 * Renders a remote gallery item's downloaded bytes full screen. Videos go to RemoteVideoPlayer,
 * and any other item becomes a Coil image built from the byte array. The caller must pass a Remote
 * item, because the cast throws otherwise. contentFillScreen becomes the player's crop flag and
 * mediaActive its isActive flag, while stillContentScale only affects the image path.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.components.RemoteVideoPlayer

/** Full-screen viewer: remote Drive bytes — video via [RemoteVideoPlayer] or a Coil still image. */
@Composable
internal fun RemoteImageContent(
    item: GalleryItem,
    bytes: ByteArray?,
    contentFillScreen: Boolean,
    mediaActive: Boolean,
    stillContentScale: ContentScale,
) {
    // The context is read during composition so the ImageRequest builder below can use it.
    val ctx = LocalContext.current
    if ((item as GalleryItem.Remote).isVideo) {
        RemoteVideoPlayer(
            null,
            Modifier.fillMaxSize(),
            bytes,
            item.filename,
            crop = contentFillScreen,
            isActive = mediaActive,
        )
    } else {
        // Unlike the local viewer, this has no loading slot, so the area stays empty until the
        // bytes decode.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(ctx).data(bytes).build(),
            contentDescription = item.displayName,
            modifier = Modifier.fillMaxSize(),
            error = {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Warning, contentDescription = null)
                }
            },
            contentScale = stillContentScale,
        )
    }
}
