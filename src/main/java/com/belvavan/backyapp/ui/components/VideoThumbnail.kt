/*
 * Shows a frame from near the start of a video as a Compose image, taking it from
 * VideoThumbnailCache or decoding it on the IO dispatcher. VideoThumbnail keys its state and
 * effect on the uri and shows a skeleton until loading settles, then the image, or a black box if
 * no frame was produced. loadAndCacheThumbnail opens the video with MediaMetadataRetriever, tries
 * three frame lookups in turn, shrinks the result with scaleForCache and stores it in the cache
 * before returning it. Exceptions in these steps end as null rather than propagating.
 */
package com.belvavan.backyapp.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.belvavan.backyapp.image.VideoThumbnailCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Longest side, in pixels, of a bitmap stored in the cache.
 */
private const val CACHE_MAX_DIM = 512

@Composable
fun VideoThumbnail(
    uri: Uri,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop
) {
    val context = LocalContext.current
    var imageBitmap by remember(uri) { mutableStateOf<ImageBitmap?>(null) }
    // Needed because imageBitmap is null both while loading and after a failed load.
    var loadSettled by remember(uri) { mutableStateOf(false) }

    LaunchedEffect(uri) {
        loadSettled = false
        imageBitmap = null  // reset so old bitmap isn't shown when uri changes
        val bitmap = withContext(Dispatchers.IO) {
            try {
                // A cache hit skips decoding; a miss decodes and also fills the cache.
                VideoThumbnailCache.get(uri) ?: loadAndCacheThumbnail(context, uri)
            } catch (_: Exception) {
                null
            }
        }
        imageBitmap = try {
            bitmap?.asImageBitmap()
        } catch (_: Exception) {
            null
        }
        loadSettled = true
    }

    if (!loadSettled) {
        ImageLoadingSkeleton(modifier = modifier)
    } else {
        val loadedBitmap = imageBitmap
        if (loadedBitmap != null) {
            Image(
                bitmap = loadedBitmap,
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = scale
            )
        } else {
            // A settled load with no frame shows black instead of keeping the skeleton.
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.Black)
            )
        }
    }
}

internal fun loadAndCacheThumbnail(context: Context, uri: Uri): Bitmap? {
    return try {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // Tries the sync frame nearest time 0, then the nearest frame of any kind at 0, then
            // the frame at 100,000 microseconds (0.1 s); if all three are null, nothing is cached.
            val raw = retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: retriever.getFrameAtTime(100_000L)
                ?: return null
            val bitmap = scaleForCache(raw)
            // Recycles the unscaled frame only when scaling made a new bitmap, since an unscaled
            // result is the very bitmap being cached and returned.
            if (bitmap !== raw) raw.recycle()
            VideoThumbnailCache.put(uri, bitmap)
            bitmap
        } finally {
            // Also runs on the early null return.
            retriever.release()
        }
    } catch (_: Exception) {
        null
    }
}

private fun scaleForCache(bitmap: Bitmap): Bitmap {
    val w = bitmap.width
    val h = bitmap.height
    if (w <= CACHE_MAX_DIM && h <= CACHE_MAX_DIM) return bitmap
    // Example: 1920x1080 gives 512/1920 ≈ 0.267, so the result is 512x288 with the aspect ratio
    // kept.
    val scale = CACHE_MAX_DIM / maxOf(w, h).toFloat()
    // Keeps a thin frame such as 4000x2 from reaching a height of 0, which createScaledBitmap
    // rejects.
    val newW = (w * scale).toInt().coerceAtLeast(1)
    val newH = (h * scale).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bitmap, newW, newH, true)
}
