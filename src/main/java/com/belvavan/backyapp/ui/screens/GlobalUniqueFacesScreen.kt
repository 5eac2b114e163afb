/*
 * Holds all selection and dialog state for the people grid and passes it as MutableState objects
 * into UniqueFacesScreenContent and the sheets, which write to it; this screen then shows a sheet
 * or dialog according to those values. The selection feeds onSelectedPairChanged, and the
 * resulting similarity comes back through the similarity and isCheckingSimilarity parameters.
 * Chosen representative thumbnails are written to SharedPreferences and into an in-memory override
 * map, which is rebuilt whenever clusters changes.
 */
package com.belvavan.backyapp.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.FaceCluster
import com.belvavan.backyapp.ui.theme.galleryBackground

/**
 * The people across all folders ("more faces" in the Search tab): [UniqueFacesScreenContent] in its
 * box, with what its long press leads to (the action sheet, the representative picker, the name
 * dialog) and the merge confirmation. Picked representatives are kept in backy_ui per device and
 * person, under the same keys as [UniqueFacesScreen] uses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GlobalUniqueFacesScreen(
    clusters: List<FaceCluster>,
    isLoading: Boolean,
    hasMore: Boolean,
    isLoadingMore: Boolean,
    onLoadMore: () -> Unit,
    similarity: Double?,
    isCheckingSimilarity: Boolean,
    onSelectedPairChanged: (Long?, Long?) -> Unit,
    onFaceClick: (FaceCluster) -> Unit,
    onSetFaceName: (Long, String) -> Unit,
    onMergeFaces: (Long, Long) -> Unit,
    onMergedPeopleClick: () -> Unit,
    onBackClick: () -> Unit,
) {
    // Selected cluster ids. A non-empty set means selection mode, which also changes what back
    // does.
    val selectedIds = remember { mutableStateOf(setOf<Long>()) }
    // Maps clusterId to the chosen thumbPath; only non-blank paths are kept.
    val representativeOverrides = remember { mutableStateOf<Map<Long, String>>(emptyMap()) }
    // Targets of the long-press sheet, the representative picker and the name dialog; null hides
    // each one. faceNameInput is shared between the sheet content and the name dialog.
    val longPressTarget = remember { mutableStateOf<FaceCluster?>(null) }
    val showMergeConfirm = remember { mutableStateOf(false) }
    val representativeTarget = remember { mutableStateOf<FaceCluster?>(null) }
    val faceNameInput = remember { mutableStateOf("") }
    val nameTarget = remember { mutableStateOf<FaceCluster?>(null) }
    val context = LocalContext.current
    // Keyed on context, so the prefs handle and the device id are fetched again only for a new
    // context.
    val prefs = remember(context) { context.getSharedPreferences("backy_ui", Context.MODE_PRIVATE) }
    val deviceId = remember(context) { DeviceIdManager.getOrCreateDeviceId(context) }
    // System back does what the screen's Back does: a selection is cleared first.
    BackHandler { if (selectedIds.value.isNotEmpty()) selectedIds.value = emptySet() else onBackClick() }

    // The stored representatives of the people on screen; blank entries keep the best face.
    LaunchedEffect(clusters) {
        // Rebuilds the map for the current clusters only, so overrides of people no longer listed
        // drop out. A missing key reads as an empty string and is then filtered out.
        representativeOverrides.value = clusters.associate { cluster ->
            cluster.clusterId to (prefs.getString(representativeKey(deviceId, cluster.clusterId), null) ?: "")
        }.filter { (_, path) -> path.isNotBlank() }
    }
    // Exactly two selected people ask for their similarity; any other count clears it.
    LaunchedEffect(selectedIds.value) {
        // The pair is passed in the set's iteration order. A third selection, or clearing back to
        // one, sends (null, null).
        val selected = selectedIds.value.toList()
        if (selected.size == 2) onSelectedPairChanged(selected[0], selected[1]) else onSelectedPairChanged(null, null)
    }

    // Fills the screen with the gallery background behind the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(galleryBackground),
    ) {
        // selectionMode is derived from selectedIds. The MutableStates are passed as they are, so
        // the content itself can change the selection, the overrides, the long-press target and
        // the merge flag.
        UniqueFacesScreenContent(
            isLoading = isLoading,
            clusters = clusters,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = onLoadMore,
            enableManualMerge = true,
            selectionMode = selectedIds.value.isNotEmpty(),
            onFaceClick = onFaceClick,
            onBackClick = onBackClick,
            showMergedPeopleButton = true,
            onMergedPeopleClick = onMergedPeopleClick,
            selectedIds = selectedIds,
            representativeOverrides = representativeOverrides,
            longPressTarget = longPressTarget,
            showMergeConfirm = showMergeConfirm,
            selectedPairScore = similarity,
            selectedPairScoreLoading = isCheckingSimilarity,
        )
    }

    // The sheet opened by a long press; skipPartiallyExpanded opens it fully at once.
    longPressTarget.value?.let { cluster ->
        ModalBottomSheet(
            onDismissRequest = { longPressTarget.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = galleryBackground,
        ) {
            // The sheet content gets the states that open the picker and the name dialog, and the
            // selection.
            UniqueFacesSheetContent(cluster, selectedIds, longPressTarget, representativeTarget, faceNameInput, nameTarget)
        }
    }
    // On a pick, the path is saved with apply(), which writes asynchronously, and is added to the
    // map at once. The face therefore updates without waiting for the next clusters change, and
    // the picker then closes.
    representativeTarget.value?.let { cluster ->
        RepresentativePickerSheet(
            cluster = cluster,
            onDismiss = { representativeTarget.value = null },
            onSelect = { representative ->
                prefs.edit().putString(representativeKey(deviceId, cluster.clusterId), representative.thumbPath).apply()
                representativeOverrides.value =
                    representativeOverrides.value + (cluster.clusterId to representative.thumbPath)
                representativeTarget.value = null
            },
        )
    }
    // The name dialog gets the target, the shared input and onSetFaceName.
    nameTarget.value?.let { cluster ->
        FaceNameDialog(cluster, nameTarget, faceNameInput, onSetFaceName)
    }
    if (showMergeConfirm.value) {
        // The merge dialog receives the selection, its own visibility flag and onMergeFaces.
        MergeFacesDialog(selectedIds, showMergeConfirm, onMergeFaces)
    }
}
