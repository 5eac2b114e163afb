/*
 * Renders the action sheet for one favorited gallery item: an album header and up to three
 * buttons. Every button dismisses the sheet by setting showFavoriteInfoItem to null. The
 * background buttons keep two copies of the setting in step: the persisted
 * "app_background_image_source" preference and the appBackgroundImageSource state. "Set" writes
 * both only after the image is cached, and "Remove" clears both before deleting the cache.
 */
package com.belvavan.backyapp.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.GalleryItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Body of the bottom sheet shown for a favorite item.
@Composable
internal fun ColumnScope.FavoriteSheetContent(
    item: GalleryItem,
    albumName: String,
    favoriteBackgroundSource: String?,
    scope: CoroutineScope,
    context: Context,
    appBackgroundPrefs: SharedPreferences,
    appBackgroundImageSource: MutableState<String?>,
    showFavoriteInfoItem: MutableState<GalleryItem?>,
    onGoToAlbumFromFavorite: (GalleryItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "From album: $albumName",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            // Dismisses the sheet first, then hands the item to the caller's callback.
            TextButton(
                modifier = Modifier.heightIn(min = 32.dp),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                onClick = {
                    showFavoriteInfoItem.value = null
                    onGoToAlbumFromFavorite(item)
                },
            ) {
                Text("Go to album")
            }
            // Shown whenever the caller passes any non-null source, including a blank string.
            if (favoriteBackgroundSource != null) {
                TextButton(
                    modifier = Modifier.heightIn(min = 32.dp),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                    onClick = {
                        scope.launch {
                            // The coroutine runs on the caller's scope without waiting for the
                            // click handler. The sheet closes right away and the cached path
                            // arrives later.
                            val targetPath = cacheAppBackgroundImage(
                                context,
                                favoriteBackgroundSource,
                            )
                            // A null result leaves both the preference and the state unchanged, so
                            // the current background stays.
                            if (targetPath != null) {
                                appBackgroundPrefs.edit().putString(
                                    "app_background_image_source",
                                    targetPath,
                                ).apply()
                                // The preference is saved with apply(), which writes
                                // asynchronously, while this state change makes the current UI use
                                // the new path at once.
                                appBackgroundImageSource.value = targetPath
                            }
                        }
                        showFavoriteInfoItem.value = null
                    },
                ) {
                    Text("Set as app background")
                }
            }
            // Reads the shared state, so the button appears or disappears on recomposition once a
            // background is set or cleared, whichever favorite is open.
            if (!appBackgroundImageSource.value.isNullOrBlank()) {
                TextButton(
                    modifier = Modifier.heightIn(min = 32.dp),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                    onClick = {
                        appBackgroundPrefs.edit().remove(
                            "app_background_image_source",
                        ).apply()
                        appBackgroundImageSource.value = null
                        scope.launch(Dispatchers.IO) {
                            // The preference and state were cleared synchronously above, so the UI
                            // stops using the background before this IO job deletes the cached
                            // files.
                            clearAppBackgroundCache(
                                context,
                            )
                        }
                        showFavoriteInfoItem.value = null
                    },
                ) {
                    Text("Remove app background")
                }
            }
        }
    }
}
