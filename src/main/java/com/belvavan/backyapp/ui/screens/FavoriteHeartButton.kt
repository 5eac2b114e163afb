package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import com.belvavan.backyapp.data.GalleryItem

/**
 * The viewer's heart for the current page. Its folder/filename key follows the item sheet's rule:
 * a remote item uses its folder ("default" when it has none); a local item has a key only when it
 * is backed up, under "default" in the camera album and under [currentAlbumId] elsewhere. With no
 * key, or a heart [isFavoriteHeartEnabled] rejects, the gray heart shows disabled; an existing
 * favorite can always be removed. Adding plays the heart burst from the icon's centre; removing
 * goes through [onUnfavoriteTransition] when the favorites album supplies one.
 */
@Composable
internal fun FavoriteHeartButton(
    galleryItems: List<GalleryItem>,
    pagerState: PagerState,
    currentAlbumId: String,
    backedUpFileMap: Map<Long, String>,
    favoriteIds: Set<Pair<String, String>>,
    onAddFavorite: (String, String) -> Unit,
    onRemoveFavorite: (String, String) -> Unit,
    isFavoriteHeartEnabled: (String, String) -> Boolean,
    onUnfavoriteTransition: ((String, String) -> Unit)?,
    onFavoriteHeartBurst: (Offset) -> Unit,
    favoritesTransitionRunning: Boolean,
) {
    // The icon's centre in root coordinates, updated on every layout.
    val heartCenter = remember { mutableStateOf<Offset?>(null) }
    val keyForHeart =
        when (val item = galleryItems.getOrNull(pagerState.currentPage)) {
            is GalleryItem.Remote -> (item.folder ?: "default") to item.filename
            is GalleryItem.Local -> backedUpFileMap[item.id]?.let { filename ->
                (if (currentAlbumId == "camera") "default" else currentAlbumId) to filename
            }
            null -> null
        }
    val isFav = keyForHeart != null && keyForHeart in favoriteIds
    val showFav =
        keyForHeart != null &&
            (isFav || isFavoriteHeartEnabled(keyForHeart.first, keyForHeart.second))
    IconButton(
        enabled = showFav && !favoritesTransitionRunning,
        onClick = {
            if (keyForHeart == null) return@IconButton
            if (isFav) {
                if (onUnfavoriteTransition != null) {
                    onUnfavoriteTransition(keyForHeart.first, keyForHeart.second)
                } else {
                    onRemoveFavorite(keyForHeart.first, keyForHeart.second)
                }
            } else {
                onAddFavorite(keyForHeart.first, keyForHeart.second)
                heartCenter.value?.let(onFavoriteHeartBurst)
            }
        },
    ) {
        if (showFav) {
            Icon(
                imageVector = if (isFav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                contentDescription = if (isFav) "Remove from favorites" else "Add to favorites",
                modifier = Modifier.onGloballyPositioned {
                    val positionRoot = it.positionInRoot()
                    heartCenter.value = Offset(
                        positionRoot.x + it.size.width / 2f,
                        positionRoot.y + it.size.height / 2f,
                    )
                },
                tint = if (isFav) Color(0xFFE53935) else Color.White,
            )
        } else {
            ViewerFavoriteBorderIcon.content()
        }
    }
}
