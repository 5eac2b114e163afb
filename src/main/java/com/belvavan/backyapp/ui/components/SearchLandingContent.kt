/*
 * Draws the search landing screen as one vertically scrolling column: an optional horizontal strip
 * of face avatars, then recent-search rows, then fixed category rows. It keeps no state of its own
 * and hands every tap to a caller-supplied callback, so the caller decides what each search or
 * face tap does. The face strip shows a spinner, five grey placeholder circles, or up to five
 * avatars plus a "more" button, chosen from the three face inputs. Recent and category rows are
 * both drawn by SearchLandingRow, so they share one look and spacing.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.FaceCluster

// Separator
private val SearchRowDividerColor = Color(0xFF333333)
/**
 * Shared grey used by the placeholder circles, the "more" button and the avatar loading and error
 * fills, so an avatar without an image matches the empty slots around it.
 */
internal val FacePlaceholderBackground = Color(0xFF2A2A2A)

/**
 * Data class representing a search category row.
 *
 * searchTerm defaults to the lowercased label, so "Documents" searches "documents". When
 * isLocalVideoFilter is true, searchTerm is never used.
 *
 * @param label The display label for the category
 * @param icon The icon to display for the category
 * @param searchTerm The term to use when searching (defaults to the lowercased label)
 * @param isLocalVideoFilter Whether this category represents a local-video filter
 */
private data class SearchCategoryRow(
    val label: String,
    val icon: ImageVector,
    val searchTerm: String = label.lowercase(),
    val isLocalVideoFilter: Boolean = false
)

/**
 * Used only when the caller passes no recentSearches of its own.
 */
private val defaultRecentSearches = listOf("dog", "food", "elephant", "cashew")

/**
 * Shown in this order, after the recent searches. "Selfies" sets its own search term "selfy"
 * instead of the default "selfies", and "Videos" goes to onLocalVideosClick instead of a term
 * search.
 */
private val searchCategories = listOf(
    SearchCategoryRow("Videos", Icons.Outlined.PlayCircleOutline, isLocalVideoFilter = true),
    SearchCategoryRow("Screenshots", Icons.Outlined.Smartphone),
    SearchCategoryRow("Selfies", Icons.Outlined.Face, "selfy"),
    SearchCategoryRow("Documents", Icons.Outlined.Description)
)

/**
 * Each interaction has its own callback, and every callback defaults to doing nothing, so any of
 * them may be left out.
 */
@Composable
fun SearchLandingContent(
    modifier: Modifier = Modifier,
    recentSearches: List<String> = defaultRecentSearches,
    onRecentSearchClick: (String) -> Unit = {},
    onSearchTermClick: (String) -> Unit = {},
    onLocalVideosClick: () -> Unit = {},
    faceClusters: List<FaceCluster> = emptyList(),
    isFacesLoading: Boolean = false,
    showFacePlaceholders: Boolean = false,
    onFaceClusterClick: (FaceCluster) -> Unit = {},
    onMoreFacesClick: () -> Unit = {}
) {
    // The bottom padding comes after verticalScroll, so it is part of the scrolled content rather
    // than a fixed margin outside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp)
    ) {
        // When there are no clusters and neither flag is set, the strip is left out entirely and
        // takes no vertical space.
        if (faceClusters.isNotEmpty() || isFacesLoading || showFacePlaceholders) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The spinner and the placeholders appear only while the list is empty. The
                // spinner wins if both flags are set, and once any cluster arrives both give way
                // to the real avatars even if isFacesLoading is still true.
                if (faceClusters.isEmpty()) {
                    if (isFacesLoading) {
                        Box(
                            modifier = Modifier.size(52.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        }
                    } else if (showFacePlaceholders) {
                        // Five placeholders, the same number as the avatar cap below, so the strip
                        // keeps roughly the same width when real faces replace them.
                        repeat(5) {
                            Box(
                                modifier = Modifier
                                    .size(52.dp)
                                    .clip(CircleShape)
                                    .background(FacePlaceholderBackground)
                            )
                        }
                    }
                }
                // Caps the strip at five avatars. With 8 clusters, 5 avatars are shown, and the
                // other 3 are reached only through the "more" button.
                faceClusters.take(5).forEach { cluster ->
                    IndexedFaceAvatar(cluster = cluster, onClick = { onFaceClusterClick(cluster) })
                }
                // The "more" button appears whenever at least one cluster exists, even when there
                // are five or fewer. Its 52dp circle matches the avatar size.
                if (faceClusters.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .clip(CircleShape)
                            .background(FacePlaceholderBackground)
                            .clickable(onClick = onMoreFacesClick),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.MoreHoriz,
                            contentDescription = "More faces",
                            modifier = Modifier.size(24.dp),
                            tint = Color.White
                        )
                    }
                }
            }
        }

        // Rows follow the order of recentSearches, and each passes its own term to the callback.
        // An empty list adds no rows.
        recentSearches.forEach { term ->
            SearchLandingRow(
                label = term,
                icon = Icons.Outlined.History,
                onClick = { onRecentSearchClick(term) }
            )
        }
        // Each category either opens the local video filter or runs a search with its searchTerm,
        // never both.
        searchCategories.forEach { row ->
            SearchLandingRow(
                label = row.label,
                icon = row.icon,
                onClick = {
                    if (row.isLocalVideoFilter) {
                        onLocalVideosClick()
                    } else {
                        onSearchTermClick(row.searchTerm)
                    }
                }
            )
        }
    }
}

/**
 * A circular, clickable face thumbnail loaded asynchronously from the cluster's best-face URL.
 */
@Composable
private fun IndexedFaceAvatar(cluster: FaceCluster, onClick: () -> Unit) {
    // Gives the singular or plural form for the accessibility label: a count of 1 gives "1 photo",
    // 3 gives "3 photos", and 0 gives "0 photos".
    val countLabel = if (cluster.count == 1) "1 photo" else "${cluster.count} photos"
    val context = LocalContext.current
    // Asks for a 104 by 104 pixel image instead of the full-size one. Crop scaling then fills the
    // 52dp circle with it.
    val request = ImageRequest.Builder(context)
        .data(cluster.bestFaceThumbnailUrl)
        .size(104, 104)
        .build()
    // The loading and error slots draw the same grey fill, so a failed thumbnail looks like a
    // placeholder. The click modifier is on the outer image, so the avatar can be tapped while it
    // is still loading.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = "Face, $countLabel",
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        loading = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(FacePlaceholderBackground)
            )
        },
        error = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(FacePlaceholderBackground)
            )
        },
        contentScale = ContentScale.Crop
    )
}

/**
 * One full-width tappable row with an icon and a label. A divider follows every row, the last one
 * included.
 */
@Composable
private fun SearchLandingRow(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // clickable comes before padding, so the whole padded area, not just the icon and text,
        // responds to taps and shows the ripple.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description because the label text next to it already names
            // the row.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = Color.White
            )
            Text(
                text = label,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        HorizontalDivider(thickness = 1.dp, color = SearchRowDividerColor)
    }
}
