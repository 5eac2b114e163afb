package com.belvavan.backyapp.ui

import android.graphics.Bitmap

/** Replaces the dev relay preview bitmap and recycles the previous one (if any). */
internal fun GalleryViewModel.replaceDevRelayEchoPreview(bmp: Bitmap) {
    // The old bitmap is recycled first, so nothing may still draw it.
    _devRelayEchoPreview.value?.recycle()
    _devRelayEchoPreview.value = bmp
}
