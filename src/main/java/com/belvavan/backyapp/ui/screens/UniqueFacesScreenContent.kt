/*
 * Renders a face-cluster screen: a header row, then a spinner, an empty-state message or a
 * four-column grid of face crops, and, below the grid, a merge button. Clusters are sorted by
 * photo count before display. Taps and long presses write into caller-owned MutableState holders
 * for selection, the long-press target and the merge confirmation, so the caller sees those
 * changes on its next read. Paging is driven from inside the grid: when the last sorted item is
 * composed, it calls onLoadMore if more pages exist and none is loading.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.FaceCluster
import com.belvavan.backyapp.data.PhotoEntity
import com.belvavan.backyapp.ui.theme.galleryBackground
import com.belvavan.backyapp.ui.theme.galleryOnPrimary
import com.belvavan.backyapp.ui.theme.galleryOnSecondary
import com.belvavan.backyapp.ui.theme.galleryPrimary

/**
 * Expression-bodied extension on BoxScope that returns the Column directly. selectionMode is a
 * separate flag from selectedIds, so this code can change the selection but never sets
 * selectionMode itself. selectedPairScore is a fraction that the button label turns into a
 * percentage.
 */
@Composable
internal fun BoxScope.UniqueFacesScreenContent(
    isLoading: Boolean,
    clusters: List<FaceCluster>,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    enableManualMerge: Boolean,
    selectionMode: Boolean,
    onFaceClick: (FaceCluster) -> Unit,
    onBackClick: () -> Unit,
    showMergedPeopleButton: Boolean,
    onMergedPeopleClick: () -> Unit,
    selectedIds: MutableState<Set<Long>>,
    representativeOverrides: MutableState<Map<Long, String>>,
    longPressTarget: MutableState<FaceCluster?>,
    showMergeConfirm: MutableState<Boolean>,
    selectedPairScore: Double?,
    selectedPairScoreLoading: Boolean,
) = Column(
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
                            // In selection mode, back clears the selection instead of navigating.
                            // It does not change selectionMode, which is a plain parameter.
                            IconButton(
                                onClick = { if (selectionMode) selectedIds.value = emptySet() else onBackClick() },
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "Back",
                                    tint = Color.White,
                                )
                            }
                            // The title counts the ids currently held in selectedIds, for example
                            // "2 selected".
                            Text(
                                text = if (selectionMode) "${selectedIds.value.size} selected" else "Unique faces",
                                modifier = Modifier.padding(start = 4.dp),
                                color = Color.White,
                                style = MaterialTheme.typography.titleLarge,
                            )
                            // The weighted spacer takes up the free width, so the merged-people
                            // icon sits at the right edge.
                            Spacer(Modifier.weight(1f))
                            // The merged-people entry is hidden while selecting, so navigation
                            // cannot start in the middle of a selection.
                            if (showMergedPeopleButton && !selectionMode) {
                                IconButton(
                                    onClick = onMergedPeopleClick,
                                ) {
                                    Icon(
                                        imageVector = Icons.Outlined.Layers,
                                        contentDescription = "View merged people",
                                        tint = Color.White,
                                    )
                                }
                            }
                        }
                        // The full-screen spinner appears only when nothing is loaded yet. A
                        // reload with clusters already present keeps the grid visible.
                        if (isLoading && clusters.isEmpty()) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(color = Color.White)
                            }
                        } else if (clusters.isEmpty()) {
                            // Reached when loading has finished and the list is still empty.
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "No faces indexed yet. Run Face index on the desktop.",
                                    modifier = Modifier.padding(24.dp),
                                    color = galleryOnSecondary,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        } else {
                            // weight(1f) lets the grid take only the height left over, so the
                            // merge button below it still has room when it appears.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(4),
                                modifier = Modifier.weight(1f),
                                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                            ) {
                                // Sorts by photo count, highest first, then named clusters before
                                // unnamed ones, then by ascending id. Example: D(9 photos), A(5,
                                // named), B(5, unnamed, id 3), C(5, unnamed, id 1) gives D, A, C,
                                // B. The sort reruns whenever the grid content is rebuilt, so
                                // newly loaded pages can mix into earlier positions.
                                val sortedClusters = clusters.sortedWith(
                                    compareByDescending<FaceCluster> { it.photoCount }
                                        .thenByDescending { it.personName != null }
                                        .thenBy { it.clusterId },
                                )
                                // Keying by clusterId lets the grid keep each cell's state when
                                // the sort order changes. Lazy grids require unique keys, so two
                                // clusters with the same id would fail here.
                                itemsIndexed(
                                    items = sortedClusters,
                                    key = { _, c -> c.clusterId },
                                ) { _, cluster ->
                                    val isSelected = cluster.clusterId in selectedIds.value
                                    // Only representativeFaceId is replaced by the override. The
                                    // photo id, uri and face box used to draw the image still come
                                    // from the cluster itself. The overridden copy is what the
                                    // click and long-press handlers pass on.
                                    val effectiveCluster = cluster.copy(
                                        representativeFaceId = representativeOverrides.value[cluster.clusterId]
                                            ?: cluster.representativeFaceId,
                                    )
                                    Box(
                                        modifier = Modifier
                                            .aspectRatio(1f)
                                            .pointerInput(effectiveCluster, selectionMode) {
                                                // pointerInput restarts its gesture coroutine when
                                                // effectiveCluster or selectionMode changes, so the
                                                // handlers capture current values. selectedIds is
                                                // read through .value when each event fires, so it
                                                // is always up to date.
                                                val clusterId = cluster.clusterId
                                                // A tap toggles selection only when manual merge is
                                                // enabled and the screen is in selection mode.
                                                // Otherwise it opens the cluster.
                                                detectTapGestures(
                                                    onTap = {
                                                        if (enableManualMerge && selectionMode) {
                                                            // Tapping an already selected cluster removes it,
                                                            // for example {3, 7} with a tap on 3 gives {7}.
                                                            selectedIds.value = if (clusterId in selectedIds.value) {
                                                                selectedIds.value - clusterId
                                                            } else {
                                                                // Caps the selection at two: with {3, 7} selected,
                                                                // tapping 9 returns from onTap and leaves the set
                                                                // unchanged.
                                                                if (selectedIds.value.size >= 2) return@detectTapGestures
                                                                selectedIds.value + clusterId
                                                            }
                                                        } else {
                                                            // The opened cluster carries the representative
                                                            // override, if there is one.
                                                            onFaceClick(effectiveCluster)
                                                        }
                                                    },
                                                    onLongPress = {
                                                        if (enableManualMerge) {
                                                            // A long press with nothing selected starts a
                                                            // selection holding just this cluster. With a
                                                            // selection already present, it only records the
                                                            // pressed cluster in longPressTarget for the caller
                                                            // and leaves the selection as it is.
                                                            if (selectedIds.value.isEmpty()) {
                                                                selectedIds.value = setOf(clusterId)
                                                            } else {
                                                                longPressTarget.value = effectiveCluster
                                                            }
                                                        }
                                                    },
                                                )
                                            },
                                    ) {
                                        // Only id and uri come from the cluster. The remaining
                                        // PhotoEntity fields are zero or empty, so FaceCropImage
                                        // draws from the uri and the face box.
                                        FaceCropImage(
                                            photo = PhotoEntity(
                                                id = effectiveCluster.representativePhotoId,
                                                uri = effectiveCluster.representativeUri,
                                                dateTaken = 0L,
                                                dateAdded = 0L,
                                                width = 0,
                                                height = 0,
                                                bucketId = "",
                                                bucketName = "",
                                            ),
                                            faceOnly = true,
                                            faceBox = effectiveCluster.representativeFaceBox,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop,
                                        )
                                        // Selected cells get a 40% black scrim with a check badge
                                        // in the top-end corner.
                                        if (isSelected) {
                                            Box(
                                                modifier = Modifier
                                                    .fillMaxSize()
                                                    .background(Color.Black.copy(alpha = 0.4f)),
                                                contentAlignment = Alignment.TopEnd,
                                            ) {
                                                // The inner padding after the circular background
                                                // keeps the check icon 4 dp inside the 24 dp circle.
                                                Box(
                                                    modifier = Modifier
                                                        .padding(4.dp)
                                                        .size(24.dp)
                                                        .background(
                                                            color = galleryPrimary,
                                                            shape = CircleShape,
                                                        )
                                                        .padding(4.dp),
                                                ) {
                                                    Icon(
                                                        imageVector = Icons.Default.Check,
                                                        contentDescription = "Selected",
                                                        tint = galleryOnPrimary,
                                                        modifier = Modifier.fillMaxSize(),
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    // The last item being composed means the end of the grid is reached.
                                    LaunchedEffect(Unit, hasMore, isLoadingMore, sortedClusters.size) {
                                        // Every item launches this effect, but only the item equal
                                        // to the last sorted element calls onLoadMore, and only
                                        // when more pages exist and none is in flight. The match
                                        // uses the cluster's equality and the original cluster
                                        // rather than the overridden copy. Example: with 40
                                        // clusters, composing index 39 triggers a load. Once the
                                        // size becomes 80, only index 79 can trigger the next one.
                                        if (cluster == sortedClusters.getOrNull(sortedClusters.size - 1) && hasMore && !isLoadingMore) {
                                            onLoadMore()
                                        }
                                    }
                                }
                                // The spinner is added as a normal item, so it fills one grid cell
                                // after the last face rather than a full row.
                                if (isLoadingMore) {
                                    item {
                                        Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                                            CircularProgressIndicator(color = Color.White)
                                        }
                                    }
                                }
                            }
                            // The button appears only when exactly two clusters are selected. It
                            // just raises showMergeConfirm, leaving the confirmation and the merge
                            // to the caller.
                            if (enableManualMerge && selectedIds.value.size == 2) {
                                Button(
                                    onClick = { showMergeConfirm.value = true },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .navigationBarsPadding()
                                        .padding(12.dp),
                                ) {
                                    // While the score is loading, the label says so even if an
                                    // older score exists. A score of 0.873 shows as "87% similar",
                                    // because toInt truncates. If there is no score and nothing is
                                    // loading, the label falls back to "Merge selected (2)".
                                    Text(
                                        selectedPairScoreLoading.let { isLoading ->
                                            if (isLoading) "Merge selected (loading…)" else selectedPairScore?.let { score -> "Merge selected (${(score * 100).toInt()}% similar)" } ?: "Merge selected (2)"
                                        },
                                    )
                                }
                            }
                        }
}
