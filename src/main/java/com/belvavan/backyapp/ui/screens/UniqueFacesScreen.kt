/*
 * Renders a four-column grid of face clusters with pull-to-refresh, a toolbar, an optional
 * similarity readout, and the sheets and dialogs for selecting, merging, naming and re-picking a
 * cluster's thumbnail. UniqueFacesScreen keeps all short-lived UI state in remembered
 * MutableStates. It hands some of those holders to MergeFacesDialog and FaceNameDialog, which
 * clear them when they close. Merging, naming, refreshing and resetting go out through caller
 * callbacks. The selected pair is reported through onSelectedPairChanged, so the caller can pass a
 * similarity value back in. A chosen representative thumbnail is stored in SharedPreferences under
 * representativeKey and read back into an override map that each grid cell checks.
 */
package com.belvavan.backyapp.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.FaceCluster
import com.belvavan.backyapp.data.FaceRepresentative
import com.belvavan.backyapp.ui.theme.GalleryBackground
import com.belvavan.backyapp.ui.theme.GalleryOnSecondary
import kotlinx.coroutines.launch

/**
 * Screen that displays the user's unique faces (clusters).
 * Shows each unique individual with a representative thumbnail and photo count.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UniqueFacesScreen(
    clusters: List<FaceCluster>,
    isLoading: Boolean = false,
    isRefreshing: Boolean = false,
    canSelect: Boolean = false,
    isSelecting: Boolean = false,
    onSelectToggle: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onBackClick: () -> Unit,
    onFaceClick: (FaceCluster) -> Unit = {},
    showSimilarity: Boolean = false,
    enableGlobalFaceCustomization: Boolean = false,
    onMergeFaces: (Long, Long) -> Unit = { _, _ -> },
    showOverlay: Boolean = false,
    onResetOverrides: () -> Unit = {},
    onSetFaceName: (Long, String) -> Unit = { _, _ -> },
    similarity: Double? = null,
    isCheckingSimilarity: Boolean = false,
    onSelectedPairChanged: (Long?, Long?) -> Unit = { _, _ -> },
) {
    // Clusters chosen for a merge, kept as a Kotlin set that preserves insertion order, so the
    // first id picked stays first when the pair is read back as a list.
    val selectedItems = remember { mutableStateOf(setOf<Long>()) }
    val showMergeDialog = remember { mutableStateOf(false) }
    // Each of these holds the cluster whose sheet or dialog is open; null means closed.
    val openSheetCluster = remember { mutableStateOf<FaceCluster?>(null) }
    val representativePickerCluster = remember { mutableStateOf<FaceCluster?>(null) }
    val nameDialogCluster = remember { mutableStateOf<FaceCluster?>(null) }
    // Text typed in the name dialog. It is filled with the cluster's current name when Set name is
    // tapped and reset to empty when the dialog saves or cancels.
    val nameDraft = remember { mutableStateOf("") }
    val context = LocalContext.current
    // Preferences file read when the screen loads and written by the picker; remembered per
    // context so it is fetched once.
    val prefs = remember(context) { context.getSharedPreferences("backy_ui", Context.MODE_PRIVATE) }
    // The device id is part of every representative key, so stored thumbnails are kept apart per
    // device id.
    val deviceId = remember(context) { DeviceIdManager.getOrCreateDeviceId(context) }
    // System back does the same as the Back button, so the screen leaves through onBackClick
    // either way.
    BackHandler(onBack = onBackClick)
    // Computed once on first composition so the first frame already shows stored thumbnails; the
    // LaunchedEffect below recomputes it when inputs change. A cluster with no stored key reads as
    // empty and is filtered out, so the map holds only stored paths.
    val representativeOverrides = remember {
        mutableStateOf<Map<Long, String>>(
            if (enableGlobalFaceCustomization) {
                clusters.associate { cluster ->
                    val key = representativeKey(deviceId, cluster.clusterId)
                    cluster.clusterId to (prefs.getString(key, null) ?: "")
                }.filter { it.value.isNotBlank() }
            } else {
                emptyMap()
            }
        )
    }

    // Reruns whenever the cluster list or the flag changes and rebuilds the map from preferences.
    // Turning the flag off drops every override from view but leaves the stored values in place.
    LaunchedEffect(clusters, enableGlobalFaceCustomization) {
        if (enableGlobalFaceCustomization) {
            representativeOverrides.value = clusters.associate { cluster ->
                val key = representativeKey(deviceId, cluster.clusterId)
                cluster.clusterId to (prefs.getString(key, null) ?: "")
            }.filter { (_, path) -> path.isNotBlank() }
        } else {
            representativeOverrides.value = emptyMap()
        }
    }

    // Merge appears with a single selected face too; MergeFacesDialog decides what a count other
    // than two does.
    val canMerge = showSimilarity && selectedItems.value.isNotEmpty()

    // Restarts each time the selection set changes. With exactly two ids, for example 12 then 7
    // picked in that order, the caller gets (12, 7). With zero or one id it gets (null, null), so
    // any similarity shown can be cleared.
    LaunchedEffect(selectedItems.value) {
        val selected = selectedItems.value.toList()
        if (selected.size == 2) {
            onSelectedPairChanged(selected[0], selected[1])
        } else {
            onSelectedPairChanged(null, null)
        }
    }

    // Pulling down calls onRefresh; the indicator stays up only while the caller passes
    // isRefreshing as true.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize()
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GalleryBackground)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBackClick) {
                    Text("Back")
                }
                // The Select/Done button only flips the caller's state; it does not clear the
                // local selection set.
                if (canSelect) {
                    TextButton(onClick = onSelectToggle) {
                        Text(if (isSelecting) "Done" else "Select")
                    }
                }
                if (canMerge) {
                    TextButton(onClick = { showMergeDialog.value = true }) {
                        Text("Merge")
                    }
                }
                if (showOverlay) {
                    TextButton(onClick = onResetOverrides) {
                        Text("Reset face selections")
                    }
                }
            }
            // Drawn above the grid whenever showSimilarity is set, even with no pair selected; in
            // that case it reads unavailable unless a value is passed.
            if (showSimilarity) {
                SimilarityScoreLabel(similarity, isCheckingSimilarity)
            }
            when {
                // While loading, the spinner replaces the grid entirely, so nothing can be tapped
                // or selected.
                isLoading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(GalleryBackground),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            color = GalleryOnSecondary
                        )
                    }
                }
                else -> {
                    // Four fixed columns; cell width follows the screen width, and each cell's
                    // square image scales with it.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        modifier = Modifier
                            .fillMaxSize()
                            .background(GalleryBackground),
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Cells are keyed by clusterId, which must be unique within clusters
                        // because lazy grid keys must be unique; the key also keeps a cell's state
                        // with its cluster when the list reorders.
                        items(
                            clusters,
                            key = { it.clusterId }
                        ) { cluster ->
                            // A stored representative replaces the default thumbnail
                            val overridePath = representativeOverrides.value[cluster.clusterId]
                            // The copy only changes what this cell is drawn with. The unmodified
                            // cluster is the one that gets selected, opened in the sheet or passed
                            // to onFaceClick.
                            val displayCluster = if (overridePath != null) {
                                cluster.copy(representativeFaceId = overridePath)
                            } else {
                                cluster
                            }
                            // A null or blank name becomes an empty label, which UniqueFaceItem
                            // skips.
                            val label = cluster.personName?.takeIf { it.isNotBlank() } ?: ""
                            UniqueFaceItem(
                                cluster = displayCluster,
                                label = label,
                                isSelected = if (canSelect) selectedItems.value.contains(cluster.clusterId) else false,
                                onLongClick = {
                                    openSheetCluster.value = cluster
                                },
                                onClick = {
                                    if (canSelect && isSelecting) {
                                        // Taps keep at most two faces selected. Tapping a selected
                                        // face removes it. A third tap starts a new selection with
                                        // only that face.
                                        val current = selectedItems.value
                                        // Example: with {5} selected, tapping 9 gives {5, 9},
                                        // tapping 3 next gives {3}, and tapping 3 again gives an
                                        // empty set.
                                        selectedItems.value = if (current.contains(cluster.clusterId)) {
                                            current - cluster.clusterId
                                        } else {
                                            when (current.size) {
                                                0 -> current + cluster.clusterId
                                                1 -> current + cluster.clusterId
                                                2 -> setOf(cluster.clusterId)
                                                else -> current
                                            }
                                        }
                                    } else {
                                        // Outside selection mode, or when selection is not
                                        // allowed, a tap opens the face through the caller.
                                        onFaceClick(cluster)
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog reads and clears selectedItems itself and closes by resetting showMergeDialog.
    if (showMergeDialog.value) {
        MergeFacesDialog(selectedItems, showMergeDialog, onMergeFaces)
    }

    // The long-press sheet. Each action closes it before opening the next dialog or sheet, so the
    // sheet never stays open underneath them.
    openSheetCluster.value?.let { cluster ->
        ModalBottomSheet(
            onDismissRequest = { openSheetCluster.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = GalleryBackground
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                // Photo count for the long-pressed cluster, singular only for exactly one.
                Text(
                    text = if (cluster.count == 1) "1 photo" else "${cluster.count} photos",
                    color = GalleryOnSecondary,
                    style = MaterialTheme.typography.labelSmall
                )
                // Adds the face only while fewer than two are selected, the two that a merge takes.
                TextButton(onClick = {
                    if (selectedItems.value.size < 2) selectedItems.value = selectedItems.value + cluster.clusterId
                    openSheetCluster.value = null
                }) { Text("Select") }
                // Hands the cluster to the picker sheet below.
                TextButton(onClick = {
                    openSheetCluster.value = null
                    representativePickerCluster.value = cluster
                }) { Text("Choose representative") }
                // Fills the draft with the current name so editing starts from it, or from empty
                // when no name is set.
                TextButton(onClick = {
                    openSheetCluster.value = null
                    nameDraft.value = cluster.personName ?: ""
                    nameDialogCluster.value = cluster
                }) { Text("Set name") }
            }
        }
    }

    // A pick is written to preferences with apply, which saves asynchronously. It is also merged
    // into the override map at once, so the cell redraws without waiting for a preferences reload.
    // Dismissing without a pick stores nothing.
    representativePickerCluster.value?.let { cluster ->
        RepresentativePickerSheet(
            cluster = cluster,
            onDismiss = { representativePickerCluster.value = null },
            onSelect = { representative ->
                val key = representativeKey(deviceId, cluster.clusterId)
                prefs.edit().putString(key, representative.thumbPath).apply()
                representativeOverrides.value =
                    representativeOverrides.value + (cluster.clusterId to representative.thumbPath)
                representativePickerCluster.value = null
            }
        )
    }

    // The dialog gets the same state holders and closes by setting nameDialogCluster back to null.
    nameDialogCluster.value?.let { cluster ->
        FaceNameDialog(cluster, nameDialogCluster, nameDraft, onSetFaceName)
    }
}

/** Confirms merging the two selected faces; with any other count the selection is only cleared. */
@Composable
internal fun MergeFacesDialog(
    selectedItems: MutableState<Set<Long>>,
    showMergeDialog: MutableState<Boolean>,
    onMergeFaces: (Long, Long) -> Unit,
) {
    // Confirm reads the selection in insertion order, so the first face chosen is passed first to
    // onMergeFaces. Cancel or a tap outside only closes the dialog and keeps the selection.
    AlertDialog(
        onDismissRequest = { showMergeDialog.value = false },
        confirmButton = {
            TextButton(onClick = {
                val pair = selectedItems.value.toList()
                if (pair.size == 2) {
                    onMergeFaces(pair[0], pair[1])
                }
                selectedItems.value = emptySet()
                showMergeDialog.value = false
            }) { Text("Merge") }
        },
        dismissButton = {
            TextButton(onClick = { showMergeDialog.value = false }) { Text("Cancel") }
        },
        title = { Text("Merge faces?") }
    )
}

/** Asks for the name of [cluster]; Save hands the trimmed draft to [onSetFaceName]. */
@Composable
internal fun FaceNameDialog(
    cluster: FaceCluster,
    nameDialogCluster: MutableState<FaceCluster?>,
    nameDraft: MutableState<String>,
    onSetFaceName: (Long, String) -> Unit,
) {
    // Save trims the draft, so "  a b " is sent as "a b" and an all-space entry is sent as an
    // empty string. A tap outside clears only nameDialogCluster and leaves the draft, which Set
    // name overwrites next time.
    AlertDialog(
        onDismissRequest = {
            nameDialogCluster.value = null
        },
        confirmButton = {
            TextButton(onClick = {
                val name = nameDraft.value.trim()
                onSetFaceName(cluster.clusterId, name)
                nameDialogCluster.value = null
                nameDraft.value = ""
            }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = {
                nameDialogCluster.value = null
                nameDraft.value = ""
            }) { Text("Cancel") }
        },
        title = { Text("Name this face") },
        text = {
            OutlinedTextField(
                value = nameDraft.value,
                onValueChange = { nameDraft.value = it },
                label = { Text("Name") },
                singleLine = true
            )
        }
    )
}

/**
 * Shows the similarity as a percent with one decimal, plus an info marker whose tooltip opens on
 * tap. A check in progress takes priority over any older value still passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SimilarityScoreLabel(similarity: Double?, isChecking: Boolean) {
    // Persistent, so the tooltip stays until dismissed instead of hiding on its own.
    val tooltipState = rememberTooltipState(isPersistent = true)
    val scope = rememberCoroutineScope()
    val text = when {
        isChecking -> "Similarity: checking..."
        // Converts the fraction to a percent: 0.8734 becomes 87.34 and prints as 87.3.
        // String.format uses the default locale, so the decimal mark may be a comma.
        similarity != null -> "Similarity: ${String.format("%.1f", similarity * 100)}%"
        else -> "Similarity: unavailable"
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall
        )
        TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = {
                PlainTooltip {
                    Text("How closely the two selected faces match")
                }
            },
            state = tooltipState
        ) {
            Text(
                "(i)",
                modifier = Modifier
                    .padding(start = 4.dp)
                    .clickable {
                        // show() suspends, so it runs in the remembered composition scope rather
                        // than directly in the click handler.
                        scope.launch { tooltipState.show() }
                    }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = Color(0xFFFFF59D),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Lets the user pick one of cluster.representatives as the thumbnail. onSelect receives the tapped
 * one, and onDismiss closes the sheet without a choice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RepresentativePickerSheet(
    cluster: FaceCluster,
    onDismiss: () -> Unit,
    onSelect: (FaceRepresentative) -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = GalleryBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            Text(
                text = "Choose representative",
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            // An empty list gets a message instead of an empty grid.
            if (cluster.representatives.isEmpty()) {
                Text(
                    text = "No other face previews are available.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = GalleryOnSecondary,
                    modifier = Modifier.padding(bottom = 24.dp)
                )
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(4),
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Each cell draws one representative's crop; a tap picks it.
                    items(
                        count = cluster.representatives.size,
                        key = RepresentativeItemsKey({ (it as FaceRepresentative).thumbPath }, cluster.representatives),
                        contentType = RepresentativeItemsContentType(RepresentativeItemsNullContentType, cluster.representatives),
                    ) { index ->
                        RepresentativeItemContent(cluster.representatives, onSelect)(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Draws one grid cell: a square cropped thumbnail, an optional name line and the photo count. Tap
 * and long press go to the caller's handlers.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun UniqueFaceItem(
    cluster: FaceCluster,
    label: String,
    isSelected: Boolean,
    onLongClick: () -> Unit,
    onClick: () -> Unit
) {
    // Singular only for exactly one; zero reads "0 photos".
    val photoCountText = if (cluster.count == 1) "1 photo" else "${cluster.count} photos"
    
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(2.dp)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Photo container
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(MaterialTheme.shapes.medium),
            contentAlignment = Alignment.TopStart
        ) {
            val context = LocalContext.current
            // Requests the image decoded at 400 by 400 pixels, then crops it to fill the square.
            // Loading and failure both show a plain background box, so a failed load leaves the
            // cell blank.
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(context)
                    .data(cluster.representativeUri)
                    .size(400, 400)
                    .build(),
                contentDescription = "Face",
                modifier = Modifier.fillMaxSize(),
                loading = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(GalleryBackground)
                    )
                },
                error = {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(GalleryBackground)
                    )
                },
                contentScale = ContentScale.Crop
            )
            // A translucent white wash over the image marks a selected face.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White.copy(alpha = 0.28f))
                )
            }
        }
        
        // The name line is left out when blank, so unnamed cells are one line shorter.
        if (label.isNotBlank()) {
            Text(
                text = label,
                modifier = Modifier
                    .padding(top = 3.dp),
                style = MaterialTheme.typography.labelMedium,
                color = Color.White,
                maxLines = 1
            )
        }
        
        Text(
            text = photoCountText,
            modifier = Modifier
                .padding(top = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = GalleryOnSecondary
        )
    }
}

/**
 * Builds the preferences key per device and cluster; for example, device id "abc" and cluster 42
 * give "global_face_representative_abc_42". Loading at screen start and saving from the picker
 * both use this key, so they find the same entry.
 */
internal fun representativeKey(deviceId: String, clusterId: Long): String {
    return "global_face_representative_${deviceId}_$clusterId"
}
