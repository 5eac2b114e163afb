package com.belvavan.backyapp.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.belvavan.backyapp.data.GalleryItem

@Composable
fun RemoteOnlineMicroThenFullThumbnail(
    item: GalleryItem.Remote,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    contentDescription: String = item.displayName,
    urlMapper: (GalleryItem.Remote, String) -> String = { _, u -> u },
) {
    val context = LocalContext.current
    val fullUrl = urlMapper(item, item.thumbnailUrl)
    val microUrl = urlMapper(item, item.getAlbumGridThumbnailUrl())
    // Keyed on the mapped URL plus folder and filename, so the request is rebuilt only when one of
    // these changes.
    val fullReq = remember(fullUrl, item.folder, item.filename) {
        ImageRequest.Builder(context)
            .data(fullUrl)
            .size(400, 400)
            .build()
    }
    // Local files load fast enough to skip the micro preview.
    if (fullUrl.startsWith("file://")) {
        SubcomposeAsyncImage(
            model = fullReq,
            contentDescription = contentDescription,
            modifier = modifier,
            loading = { ImageLoadingSkeleton(modifier = Modifier.fillMaxSize()) },
            error = { Box(modifier = Modifier.fillMaxSize()) },
            contentScale = contentScale,
        )
        // Returning here means the micro request and the state below are never created for local
        // files.
        return
    }
    val microReq = remember(microUrl, item.folder, item.filename) {
        ImageRequest.Builder(context)
            .data(microUrl)
            .size(48, 48)
            .build()
    }
    // Null while the micro image is pending, true on success, false on failure; keyed on the
    // unmapped thumbnailUrl, unlike the requests.
    var microOk by remember(item.thumbnailUrl, item.folder, item.filename) {
        mutableStateOf<Boolean?>(null)
    }
    var microReady by remember(item.thumbnailUrl, item.folder, item.filename) {
        mutableStateOf(false)
    }
    var fullReady by remember(item.thumbnailUrl, item.folder, item.filename) {
        mutableStateOf(false)
    }
    // The full image stays hidden until it has loaded, unless there is no micro image to show instead.
    val showSharpLayer =
        microOk == false || fullReady
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        SubcomposeAsyncImage(
            model = microReq,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            loading = { ImageLoadingSkeleton(modifier = Modifier.fillMaxSize()) },
            error = { Box(modifier = Modifier.fillMaxSize()) },
            onSuccess = {
                microOk = true
                microReady = true
            },
            onError = {
                microOk = false
                microReady = true
            },
            contentScale = contentScale,
        )
        // The full request starts only after the micro one has succeeded or failed, so the small
        // image is loaded first.
        if (microReady) {
            SubcomposeAsyncImage(
                model = fullReq,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = if (showSharpLayer) 1f else 0f },
                onState = { state ->
                    if (state is AsyncImagePainter.State.Success) {
                        // This is the only place fullReady turns true, which makes the layer
                        // visible over the micro image.
                        fullReady = true
                    }
                },
                contentScale = contentScale,
                content = {
                    when (painter.state) {
                        is AsyncImagePainter.State.Success -> {
                            SubcomposeAsyncImageContent(
                                modifier = Modifier.fillMaxSize(),
                                contentScale = contentScale,
                            )
                        }

                        else -> {
                            // With no micro image underneath, the layer is already visible, so a
                            // skeleton shows while the full image loads; otherwise, or once it has
                            // failed too, an empty box shows what lies beneath.
                            if (microOk == false && painter.state !is AsyncImagePainter.State.Error) {
                                ImageLoadingSkeleton(modifier = Modifier.fillMaxSize())
                            } else {
                                Box(modifier = Modifier.fillMaxSize())
                            }
                        }
                    }
                },
            )
        }
    }
}
