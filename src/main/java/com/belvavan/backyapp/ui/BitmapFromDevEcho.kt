package com.belvavan.backyapp.ui

import android.graphics.Bitmap
import com.belvavan.backyapp.data.DevEchoBytesResult

/**
 * Decode helper for the dev relay echo, via [decodeDevEchoBitmap].
 */
internal fun GalleryViewModel.bitmapFromDevEcho(data: DevEchoBytesResult): Bitmap =
    decodeDevEchoBitmap(data.echoedBytes)
