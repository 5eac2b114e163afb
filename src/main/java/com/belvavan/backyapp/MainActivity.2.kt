package com.belvavan.backyapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.belvavan.backyapp.data.FaceCluster
import com.belvavan.backyapp.ui.theme.galleryBackground

/**
 * Two rows of face filters: the selected faces on top, then the filter button, the "Only them"
 * toggle and faces that can be added. Selection state lives with the caller; this only reports
 * adds, removals and toggles.
 */
@Composable
private fun GlobalFaceFilterStrip(
    faces: List<FaceCluster>,
    selectedIds: List<Long>,
    onlyThem: Boolean,
    onOnlyThemChange: (Boolean) -> Unit,
    onAddFace: (Long) -> Unit,
    onRemoveFace: (Long) -> Unit
) {
    // Rebuilt only when the faces list changes. If two clusters share an id, the later one wins.
    val facesById = remember(faces) { faces.associateBy { it.clusterId } }
    // Keeps the order of selectedIds. Ids with no matching cluster are dropped and get no chip.
    val selectedFaces = selectedIds.mapNotNull(facesById::get)
    // Most frequent faces come first, and ties go to the lower clusterId, so the order stays
    // stable between recompositions. For example, counts 5 (id 9), 5 (id 3) and 7 (id 4) give the
    // order 4, 3, 9.
    val availableFaces = faces
        .filterNot { it.clusterId in selectedIds }
        .sortedWith(compareByDescending<FaceCluster> { it.count }.thenBy { it.clusterId })
    // Each row keeps its own scroll position, so scrolling one row does not move the other.
    val selectedScrollState = rememberScrollState()
    val addScrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(galleryBackground)
            .padding(top = 2.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(selectedScrollState)
                .padding(start = 52.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            for (cluster in selectedFaces) {
                GlobalSelectedFaceChip(
                    cluster = cluster,
                    onClick = {
                        // At least one face always stays selected
                        if (selectedIds.size > 1) {
                            onRemoveFace(cluster.clusterId)
                        }
                    }
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(addScrollState)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GlobalFilterButton()
            // Shows the first selected face as its avatar. With no matched selection it shows only
            // the text.
            GlobalOnlyThemChip(
                cluster = selectedFaces.firstOrNull(),
                onlyThem = onlyThem,
                onClick = { onOnlyThemChange(!onlyThem) }
            )
            // Only the 24 most frequent unselected faces are offered. Any beyond that cannot be
            // added from this strip.
            for (cluster in availableFaces.take(24)) {
                GlobalAddFaceChip(cluster = cluster, onClick = { onAddFace(cluster.clusterId) })
            }
        }
    }
}

@Composable
private fun GlobalFilterButton() {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, Color.White.copy(alpha = 0.78f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.FilterList,
            contentDescription = "Filters",
            modifier = Modifier.size(17.dp),
            tint = Color.White
        )
    }
}

@Composable
private fun GlobalOnlyThemChip(
    cluster: FaceCluster?,
    onlyThem: Boolean,
    onClick: () -> Unit
) {
    // The on state uses the same fill and tint as the selected face chips.
    val containerColor = if (onlyThem) Color(0xFF14264F) else Color.Transparent
    val contentColor = if (onlyThem) Color(0xFF8AB4F8) else Color.White
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(containerColor)
            .then(
                if (onlyThem) Modifier else Modifier.border(
                    1.dp,
                    Color.White.copy(alpha = 0.78f),
                    RoundedCornerShape(9.dp)
                )
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        if (cluster != null) {
            GlobalFaceAvatar(cluster = cluster, sizeDp = 28)
        }
        Text(
            text = "Only them",
            color = contentColor,
            style = MaterialTheme.typography.labelMedium
        )
        if (onlyThem) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Disable only them",
                modifier = Modifier.size(15.dp),
                tint = contentColor
            )
        }
    }
}

@Composable
private fun GlobalSelectedFaceChip(cluster: FaceCluster, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF14264F))
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        GlobalFaceAvatar(cluster = cluster, sizeDp = 28)
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Remove face",
            modifier = Modifier.size(15.dp),
            tint = Color(0xFF8AB4F8)
        )
    }
}

@Composable
private fun GlobalAddFaceChip(cluster: FaceCluster, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color.Transparent)
            .border(1.dp, Color.White.copy(alpha = 0.78f), RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        GlobalFaceAvatar(cluster = cluster, sizeDp = 28)
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Add face",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }
}

@Composable
private fun GlobalFaceAvatar(cluster: FaceCluster, sizeDp: Int) {
    val context = LocalContext.current
    // Decode the thumbnail at three times the dp size
    val imageSizePx = sizeDp * 3
    // The factor is fixed and does not depend on screen density. A 28 dp avatar asks for an 84 x
    // 84 px decode.
    val imageRequest = ImageRequest.Builder(context)
        .data(cluster.bestFaceThumbnailUrl)
        .size(imageSizePx, imageSizePx)
        .build()

    // Loading and error both show the same dark gray circle, so a failed thumbnail looks like one
    // that is still loading. Crop fills the circle without letterboxing.
    SubcomposeAsyncImage(
        model = imageRequest,
        contentDescription = "Face",
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(CircleShape),
        loading = {
            Box(
                modifier = Modifier
                    .size(sizeDp.dp)
                    .clip(CircleShape)
                    .background(Color.DarkGray)
            )
        },
        error = {
            Box(
                modifier = Modifier
                    .size(sizeDp.dp)
                    .clip(CircleShape)
                    .background(Color.DarkGray)
            )
        },
        contentScale = ContentScale.Crop
    )
}

/**
 * One chip that switches between the remove look and the add look based on `selected`. Unlike
 * GlobalAddFaceChip, it draws no outline when unselected.
 */
@Composable
private fun GlobalFaceChip(cluster: FaceCluster, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) Color(0xFF13264F) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        GlobalFaceAvatar(cluster = cluster, sizeDp = 28)
        Icon(
            imageVector = if (selected) Icons.Filled.Close else Icons.Filled.Add,
            contentDescription = if (selected) "Remove face" else "Add face",
            modifier = Modifier.size(if (selected) 15.dp else 18.dp),
            tint = if (selected) Color(0xFF8AB4F8) else Color.White
        )
    }
}
