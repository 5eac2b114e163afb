/*
 * Renders the action sheet for one long-pressed gallery item. It shows either a row of action
 * buttons or, during cover-slot picking in a read-only album, a confirmation that offers two cover
 * slots. All shared state lives in MutableState objects owned by the caller, and this code only
 * reads and writes them, so the caller's sheet, dialogs and panels react on their own. Most
 * actions fire a callback, launch sheetState.hide() on the given scope and clear longPressedItem.
 * Adding a favorite is different: it starts a heart-burst overlay keyed by a counter, and the
 * overlay's finish callback dismisses the sheet.
 */
package com.belvavan.backyapp.ui.screens

import android.content.Context
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.components.HeartBurstOverlay
import com.belvavan.backyapp.ui.theme.GalleryOnSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Must be called inside a ColumnScope, such as a bottom sheet's content. The item argument drives
 * the action row, while the cover-slot buttons read longPressedItem instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.AlbumDetailSheetContent(
    albumId: String?,
    isReadOnlyAlbum: Boolean,
    item: GalleryItem,
    backedUpFileMap: Map<Long, String>,
    favoriteIds: Set<Pair<String, String>>,
    isFavoriteHeartEnabled: (albumId: String, filename: String) -> Boolean,
    coverSlotPickActive: MutableState<Boolean>,
    onSetCover: (GalleryItem, Int) -> Unit,
    scope: CoroutineScope,
    sheetState: SheetState,
    longPressedItem: MutableState<GalleryItem?>,
    onShare: (GalleryItem) -> Unit,
    showJumpToAlbum: Boolean,
    onJumpToAlbum: (GalleryItem) -> Unit,
    onRemoveFavorite: (String, String) -> Unit,
    onAddFavorite: (String, String) -> Unit,
    infoItemTarget: MutableState<GalleryItem?>,
    sheetFavHeartCenter: MutableState<Offset?>,
    heartBurstCounter: MutableState<Long>,
    heartBurstTrigger: MutableState<Pair<Long, Offset>?>,
    dismissSheetAfterHeartBurst: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    showCameraStickerArch: MutableState<Boolean>,
    viewRoot: View,
    context: Context,
) {
    // An outer Box lets the heart-burst overlay stack on top of the action column with matching
    // size, without taking part in its layout.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The cover confirmation replaces the row only when all three hold: albumId is
            // non-null, the album is read-only and cover picking is on. If albumId is null, the
            // action row stays even while coverSlotPickActive is true.
            if (
                albumId == null ||
                    !isReadOnlyAlbum ||
                    !coverSlotPickActive.value
            ) {
                // Folder/filename key used to look up and toggle the favorite state of this item
                val keyForHeart =
                    when (val it = item) {
                        is GalleryItem.Remote -> {
                            (it.folder ?: "default") to it.filename
                        }

                        is GalleryItem.Local -> {
                            // A Local item gets a favorite key only when backedUpFileMap has a
                            // filename for its id. A local item with no backed-up entry yields
                            // null, so its favorite button is not shown at all.
                            backedUpFileMap[it.id]?.let { filename ->
                                val folder =
                                    when {
                                        // The "camera" album and a null album both map to the
                                        // "default" folder, the same fallback Remote items use
                                        // when their folder is null. For example, Local id 42
                                        // mapped to "IMG_1.jpg" in album "camera" gives
                                        // ("default", "IMG_1.jpg").
                                        albumId == "camera" || albumId == null -> "default"
                                        else -> albumId
                                    }
                                folder to filename
                            }
                        }

                        else -> null
                    }
                // Favorite state is a plain membership test of the (folder, filename) pair in
                // favoriteIds. A null key is never a favorite.
                val isFav =
                    keyForHeart != null && keyForHeart in favoriteIds
                // An item that is already a favorite is always actionable, so it can be removed.
                // isFavoriteHeartEnabled is asked only for non-favorites, because the ||
                // short-circuits.
                val showFav =
                    keyForHeart != null &&
                        (isFav || isFavoriteHeartEnabled(keyForHeart.first, keyForHeart.second))
                // Every button takes weight 1f, so they split the width evenly. Share, Info and
                // one of Cover or Delete are always present, and Jump, Favorite and Moments are
                // conditional, so the row holds three to six buttons.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier =
                            Modifier.weight(1f)
                                .clickable {
                                    // The share callback runs first. The hide animation is
                                    // launched without waiting, and longPressedItem is cleared in
                                    // the same click.
                                    onShare(item)
                                    scope.launch { sheetState.hide() }
                                    longPressedItem.value = null
                                }
                                .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Share,
                            contentDescription = "Share",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White,
                        )
                        Spacer(modifier = Modifier.size(1.dp))
                        Text(
                            text = "Share",
                            color = Color.White,
                            fontWeight = FontWeight.Normal,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    Column(
                        modifier =
                            Modifier.weight(1f)
                                .clickable {
                                    // Unlike Share, infoItemTarget is set only after hide()
                                    // returns, because hide suspends until the animation ends. The
                                    // info target therefore appears once the sheet is gone.
                                    scope.launch {
                                        sheetState.hide()
                                        infoItemTarget.value = item
                                        longPressedItem.value = null
                                    }
                                }
                                .padding(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = "Info",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White,
                        )
                        Spacer(modifier = Modifier.size(1.dp))
                        Text(
                            text = "Info",
                            color = Color.White,
                            fontWeight = FontWeight.Normal,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    if (showJumpToAlbum) {
                        Column(
                            modifier =
                                Modifier.weight(1f)
                                    .clickable {
                                        // This follows the same order as Share: callback,
                                        // non-blocking hide, then clearing longPressedItem.
                                        onJumpToAlbum(item)
                                        scope.launch { sheetState.hide() }
                                        longPressedItem.value = null
                                    }
                                    .padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Folder,
                                contentDescription = "Jump to album",
                                modifier = Modifier.size(20.dp),
                                tint = Color.White,
                            )
                            Spacer(modifier = Modifier.size(1.dp))
                            Text(
                                text = "Jump",
                                color = Color.White,
                                fontWeight = FontWeight.Normal,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // The favorite button exists only when a key could be built, which means
                    // Remote items and backed-up Local items.
                    if (keyForHeart != null) {
                        Column(
                            modifier =
                                Modifier.weight(1f)
                                    .then(
                                        if (showFav) {
                                            Modifier.clickable {
                                                // Removing a favorite needs no animation, so the
                                                // sheet is dismissed right away.
                                                if (isFav) {
                                                    onRemoveFavorite(
                                                        keyForHeart.first,
                                                        keyForHeart.second,
                                                    )
                                                    scope.launch { sheetState.hide() }
                                                    longPressedItem.value = null
                                                } else {
                                                    // The heart center is read once at click time. It
                                                    // stays null until the icon has been laid out at
                                                    // least once, and that case falls through to the
                                                    // immediate dismissal below.
                                                    val centerSnapshot = sheetFavHeartCenter.value
                                                    if (centerSnapshot != null) {
                                                        // Play the heart burst first; the sheet is dismissed once it finishes
                                                        heartBurstCounter.value = heartBurstCounter.value + 1L
                                                        // The counter is bumped before the trigger is
                                                        // written, so every burst carries a new key even
                                                        // when the center is unchanged. For example, a
                                                        // counter at 3 becomes 4 and the trigger becomes (4,
                                                        // center).
                                                        heartBurstTrigger.value =
                                                            heartBurstCounter.value to centerSnapshot
                                                        // The sheet is not hidden here and longPressedItem
                                                        // is not cleared. Both are deferred to the overlay's
                                                        // finish callback, which checks this flag.
                                                        dismissSheetAfterHeartBurst.value = true
                                                        onAddFavorite(
                                                            keyForHeart.first,
                                                            keyForHeart.second,
                                                        )
                                                    } else {
                                                        // Without a recorded center no burst can be placed,
                                                        // so this path adds the favorite and dismisses at
                                                        // once, like the remove path.
                                                        onAddFavorite(
                                                            keyForHeart.first,
                                                            keyForHeart.second,
                                                        )
                                                        scope.launch { sheetState.hide() }
                                                        longPressedItem.value = null
                                                    }
                                                }
                                            }
                                        } else {
                                            Modifier
                                        }
                                    )
                                    .padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // The icon and label switch on isFav, while the enabled look comes
                            // from showFav. A favorite therefore always shows the filled heart and
                            // an actionable label.
                            Icon(
                                imageVector =
                                    if (isFav) Icons.Default.Favorite
                                    else Icons.Default.FavoriteBorder,
                                contentDescription =
                                    if (isFav) "Remove from favorites"
                                    else "Add to favorites",
                                modifier =
                                    Modifier.size(20.dp).onGloballyPositioned {
                                        // The icon's center is recomputed in root coordinates
                                        // after every layout pass and becomes the burst origin.
                                        // For example, a position of (100, 500) with a size of
                                        // 55×55 px gives (127.5, 527.5).
                                        val positionRoot = it.positionInRoot()
                                        val midX =
                                            positionRoot.x +
                                                it.size.width / 2f
                                        val midY =
                                            positionRoot.y +
                                                it.size.height / 2f
                                        sheetFavHeartCenter.value = Offset(midX, midY)
                                    },
                                tint =
                                    when {
                                        // The tint order matters: a favorite is red, an enabled
                                        // non-favorite is white, and a disabled one is gray.
                                        isFav -> Color(0xFFE53935)
                                        showFav -> Color.White
                                        else -> Color.Gray
                                    },
                            )
                            Spacer(modifier = Modifier.size(1.dp))
                            Text(
                                text = if (isFav) "Unfavorite" else "Favorite",
                                color =
                                    when {
                                        showFav -> Color.White
                                        else -> Color.Gray
                                    },
                                fontWeight = FontWeight.Normal,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // Read-only albums offer Cover in place of Delete. Tapping it only sets
                    // coverSlotPickActive, and the next composition swaps the row for the slot
                    // confirmation when albumId is non-null.
                    if (isReadOnlyAlbum) {
                        Column(
                            modifier =
                                Modifier.weight(1f)
                                    .clickable {
                                        coverSlotPickActive.value = true
                                    }
                                    .padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Photo,
                                contentDescription = "Set as cover",
                                modifier = Modifier.size(20.dp),
                                tint = Color.White,
                            )
                            Spacer(modifier = Modifier.size(1.dp))
                            Text(
                                text = "Cover",
                                color = Color.White,
                                fontWeight = FontWeight.Normal,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    } else {
                        // The hide animation and the delete-confirm flag start in the same click
                        // without waiting on each other. longPressedItem is left unchanged here.
                        Column(
                            modifier =
                                Modifier.weight(1f)
                                    .clickable {
                                        scope.launch {
                                            sheetState.hide()
                                        }
                                        showDeleteConfirm.value = true
                                    }
                                    .padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = "Delete",
                                modifier = Modifier.size(20.dp),
                                tint = Color.White,
                            )
                            Spacer(modifier = Modifier.size(1.dp))
                            Text(
                                text = "Delete",
                                color = Color.White,
                                fontWeight = FontWeight.Normal,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // The Moments toggle appears only for the "camera" album. Each tap flips
                    // showCameraStickerArch.
                    if (albumId == "camera") {
                        Column(
                            modifier =
                                Modifier.weight(1f)
                                    .clickable {
                                        showCameraStickerArch.value =
                                            showCameraStickerArch.value.not()
                                    }
                                    .padding(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // The icon and the label use the same rule, so they light up together
                            // while the panel is open.
                            val archTint =
                                when {
                                    showCameraStickerArch.value -> Color(0xFFFFB74D)
                                    else -> Color.White
                                }
                            Icon(
                                imageVector = Icons.Default.Collections,
                                contentDescription = "Moments",
                                modifier = Modifier.size(20.dp),
                                tint = archTint,
                            )
                            val labelTint =
                                when {
                                    showCameraStickerArch.value -> Color(0xFFFFB74D)
                                    else -> Color.White
                                }
                            Spacer(modifier = Modifier.size(1.dp))
                            Text(
                                text = "Moments",
                                color = labelTint,
                                fontWeight = FontWeight.Normal,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                // The camera check is repeated here, so a flag left true from a camera album does
                // not show the panel in any other album.
                AnimatedVisibility(
                    visible =
                        (albumId == "camera") &&
                            showCameraStickerArch.value,
                    enter = fadeIn().plus(expandVertically(expandFrom = Alignment.Top)),
                    exit = fadeOut().plus(shrinkVertically(shrinkTowards = Alignment.Top)),
                ) {
                    // The value returned by CameraStickerPanel is used as the receiver, and its
                    // invoke() is called inside the AnimatedVisibility content.
                    with(CameraStickerPanel(
                        viewRoot = viewRoot,
                        context = context,
                    )) { invoke() }
                }
            } else {
                // The confirmation takes the place of the whole action row until Cancel or a slot
                // button resets coverSlotPickActive.
                Text(
                    text = "Set as cover to this album",
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "Use this image as the album cover?",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = GalleryOnSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel only leaves picking mode: the sheet stays open and the action row
                    // comes back.
                    TextButton(
                        onClick = {
                            coverSlotPickActive.value = false
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Cancel")
                    }
                    // The slot index passed to onSetCover is zero-based, so "Slot 1" sends 0 and
                    // "Slot 2" sends 1. This button reads longPressedItem rather than item, and
                    // that value must be non-null when it is tapped.
                    TextButton(
                        onClick = {
                            onSetCover(longPressedItem.value!!, 0)
                            coverSlotPickActive.value = false
                            scope.launch { sheetState.hide() }
                            longPressedItem.value = null
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Slot 1")
                    }
                    TextButton(
                        onClick = {
                            onSetCover(longPressedItem.value!!, 1)
                            coverSlotPickActive.value = false
                            scope.launch { sheetState.hide() }
                            longPressedItem.value = null
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Slot 2")
                    }
                }
            }
        }
        // The overlay is drawn after the column, so it sits on top of the buttons and matches the
        // Box's size.
        val heartBurst = heartBurstTrigger.value
        if (heartBurst != null) {
            val heartBurstKey = heartBurst.first
            val heartBurstCenter = heartBurst.second
            // Keying on the counter discards the previous overlay and builds a new one for each
            // trigger, so the burst animation restarts even when a burst is already showing.
            key(heartBurstKey) {
                HeartBurstOverlay(
                    heartBurstCenter,
                    20.dp,
                    {
                        // The trigger is cleared first so the overlay leaves composition. Only a
                        // burst flagged for dismissal then resets the flag, hides the sheet and
                        // clears longPressedItem after the hide completes.
                        heartBurstTrigger.value = null
                        if (dismissSheetAfterHeartBurst.value) {
                            dismissSheetAfterHeartBurst.value = false
                            scope.launch {
                                sheetState.hide()
                                longPressedItem.value = null
                            }
                        }
                    },
                    Modifier.matchParentSize(),
                )
            }
        }
    }
}
