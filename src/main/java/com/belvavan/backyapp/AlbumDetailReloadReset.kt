/*
 * Clears the favorite-navigation reload-skip flag whenever album detail is hidden; while detail
 * shows, the flag keeps its value.
 */
package com.belvavan.backyapp

import androidx.compose.runtime.MutableState

/**
 * Reset skip-folder-gallery-reload flag when leaving album detail.
 */
internal fun albumDetailReloadReset(
    showAlbumDetail: MutableState<Boolean>,
    skipFolderGalleryReloadForFavoriteNav: MutableState<Boolean>,
) {
    if (!showAlbumDetail.value) skipFolderGalleryReloadForFavoriteNav.value = false
}
