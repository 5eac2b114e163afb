package com.belvavan.backyapp.ui.screens

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import coil.size.Size
import coil.transform.Transformation
import com.belvavan.backyapp.data.PhotoEntity
import com.belvavan.backyapp.ui.theme.galleryBackground

/**
 * Draws [photo]; with [faceOnly] and a [faceBox] (fractions of the picture's size) only that face
 * is shown, cut out of the decoded picture. Without a box the picture is drawn whole, as a face
 * crop from the desktop already is. Loading and failed images leave the background showing.
 */
@Composable
internal fun FaceCropImage(
    photo: PhotoEntity,
    faceOnly: Boolean,
    faceBox: RectF?,
    modifier: Modifier,
    contentScale: ContentScale,
) {
    val request = ImageRequest.Builder(LocalContext.current)
        .data(photo.uri)
        .size(400, 400)
        .apply { if (faceOnly && faceBox != null) transformations(FaceBoxCrop(faceBox)) }
        .build()
    SubcomposeAsyncImage(
        model = request,
        contentDescription = "Face",
        modifier = modifier,
        loading = { Box(Modifier.fillMaxSize().background(galleryBackground)) },
        error = { Box(Modifier.fillMaxSize().background(galleryBackground)) },
        contentScale = contentScale,
    )
}

/** Cuts [box] (fractions of the width and height) out of the decoded bitmap. */
private class FaceBoxCrop(private val box: RectF) : Transformation {
    override val cacheKey: String = "face_box_${box.left}_${box.top}_${box.right}_${box.bottom}"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val left = (box.left * input.width).toInt().coerceIn(0, input.width - 1)
        val top = (box.top * input.height).toInt().coerceIn(0, input.height - 1)
        val right = (box.right * input.width).toInt().coerceIn(left + 1, input.width)
        val bottom = (box.bottom * input.height).toInt().coerceIn(top + 1, input.height)
        return Bitmap.createBitmap(input, left, top, right - left, bottom - top)
    }
}
