/*
 * Shows the list of manual merges under a header, with separate loading and empty states. Every
 * undo goes through one dialog driven by a single nullable state. Tapping Undo in a row only
 * stores that merge in undoTarget; the dialog below the list reads it, and only its confirm button
 * calls onRemoveMerge. The slot lambdas and labels come from GlobalFaceMergesSlots, and MergedFace
 * loads each round thumbnail through Coil.
 */
package com.belvavan.backyapp.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.ManualGlobalMerge
import com.belvavan.backyapp.ui.theme.galleryBackground
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * The people merged by hand: one row per merge with both faces, and an undo that asks first and
 * then hands the merge to [onRemoveMerge]. The spinner shows only while nothing has loaded yet.
 */
@Composable
fun GlobalFaceMergesScreen(
    merges: List<ManualGlobalMerge>,
    isLoading: Boolean,
    onBackClick: () -> Unit,
    onRemoveMerge: (ManualGlobalMerge) -> Unit,
) {
    // The merge awaiting confirmation; null means no dialog is shown. It is only remembered, so it
    // is lost when the screen leaves composition.
    val undoTarget = remember { mutableStateOf<ManualGlobalMerge?>(null) }
    // System back does the same as the header arrow.
    BackHandler(onBack = onBackClick)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(galleryBackground),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow comes from the shared slot instance in GlobalFaceMergesSlots.
            IconButton(onClick = onBackClick, content = GlobalFaceMergesSlots.backIcon)
            Text(
                text = "Merged people",
                modifier = Modifier.padding(start = 4.dp),
                color = Color.White,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // The spinner shows only when loading with no rows. Once rows exist, a reload keeps
        // showing them, and an empty list after loading shows the empty text instead.
        if (isLoading && merges.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White)
            }
        } else if (merges.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "No merged people.",
                    modifier = Modifier.padding(24.dp),
                    color = galleryOnSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // Fills the space under the header and scrolls within it.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keys rows by merge id, so they keep their identity when merges are removed. Ids
                // must be distinct, because LazyColumn throws on duplicate keys.
                items(merges, key = { it.id }) { merge ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The merge's two faces, A then B.
                        MergedFace(merge.thumbnailUrlA)
                        MergedFace(merge.thumbnailUrlB)
                        // Takes the free width so the Undo button sits at the row's end.
                        Spacer(Modifier.weight(1f))
                        // Only opens the confirmation; nothing is removed here.
                        TextButton(
                            onClick = { undoTarget.value = merge },
                            content = GlobalFaceMergesSlots.undoLabel,
                        )
                    }
                }
            }
        }
    }
    // Confirm calls onRemoveMerge with the merge captured when the dialog opened, then clears the
    // target. Dismiss and Cancel only clear it. The dialog closes right after the call, without
    // waiting for any result of the removal.
    undoTarget.value?.let { merge ->
        AlertDialog(
            onDismissRequest = { undoTarget.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onRemoveMerge(merge)
                        undoTarget.value = null
                    },
                    content = GlobalFaceMergesSlots.undoLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { undoTarget.value = null },
                    content = GlobalFaceMergesSlots.cancelLabel,
                )
            },
            title = GlobalFaceMergesSlots.undoDialogTitle,
            text = GlobalFaceMergesSlots.undoDialogText,
        )
    }
}

/** One face of a merge, round; loading and failed images stay black. */
@Composable
private fun MergedFace(url: String) {
    // Decodes at 168×168 px whatever the screen density, then crops to fill the 56 dp circle.
    SubcomposeAsyncImage(
        model = ImageRequest.Builder(LocalContext.current)
            .data(url)
            .size(168, 168)
            .build(),
        contentDescription = "Merged face",
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape),
        loading = GlobalFaceMergesSlots.loadingPlaceholder,
        error = GlobalFaceMergesSlots.errorPlaceholder,
        contentScale = ContentScale.Crop,
    )
}
