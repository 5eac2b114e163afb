/*
 * Hides the camera sticker arch and switches cover slot picking off, but leaves picking on while a
 * long-pressed item is still set.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.MutableState
import com.belvavan.backyapp.data.GalleryItem

fun clearCameraStickerAndCoverPick(
    showCameraStickerArch: MutableState<Boolean>,
    longPressedItem: MutableState<GalleryItem?>,
    coverSlotPickActive: MutableState<Boolean>,
) {
    showCameraStickerArch.value = false
    if (longPressedItem.value == null) coverSlotPickActive.value = false
}
