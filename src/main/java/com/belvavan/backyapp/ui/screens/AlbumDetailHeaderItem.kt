/*
 * Renders the header cell of an album detail grid: the album name, an image and video count, and
 * optionally a row of three developer filter toggles. AlbumDetailHeaderItem takes its inputs at
 * construction and is called like a function from a lazy grid item. The filter set lives in a
 * MutableState owned by the caller, so each toggle writes a new set back and every reader of that
 * state, including the selected flags here, recomposes. ScrollToTopIcon is a separate white arrow
 * icon for a scroll-to-top control.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * Holds no state of its own; the filter set is read and replaced only through the shared
 * MutableState, so whoever owns that state sees every change made here.
 */
internal class AlbumDetailHeaderItem(
    private val albumName: String,
    private val gridItemsForCount: List<GalleryItem>,
    private val showDevCameraRollFilter: Boolean,
    private val devCameraRollFilters: MutableState<Set<CameraRollDevFilterKind>>,
) {
    /**
     * Output depends only on the constructor values and the current filter set; scope and index do
     * not affect what is drawn.
     */
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = albumName,
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            // Each item is counted exactly once, so the two counts always add up to the list size;
            // for 5 items of which 2 are videos the text reads "3 images 2 videos".
            val imageCount = gridItemsForCount.count { !it.isVideo }
            val videoCount = gridItemsForCount.count { it.isVideo }
            // An empty list still shows the line, as "0 images 0 videos".
            Text(
                text = "$imageCount images $videoCount videos",
                color = galleryOnSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // When the flag is false the whole row is left out rather than disabled, so the filter
            // set cannot be changed from this header.
            if (showDevCameraRollFilter) {
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selection comes from membership in the current set on each composition
                    // instead of a local flag, so the button follows changes made by any other
                    // writer of the state; the click replaces the whole value with toggleFilter's
                    // result for Local.
                    DevCameraRollFilterButton(
                        selected = CameraRollDevFilterKind.Local in devCameraRollFilters.value,
                        contentDescription = "Filter local",
                        onToggle = {
                                                                                                               devCameraRollFilters.value =
                                toggleFilter(devCameraRollFilters.value, CameraRollDevFilterKind.Local)
                        },
                        icon = {
                                                                                                               Icon(
                                                                                                                   imageVector = Icons.Outlined.Smartphone,
                                                                                                                   contentDescription = "Filter local",
                                                                                                                   modifier = Modifier.size(18.dp),
                                                                                                               )
                        },
                    )
                    // Same pattern as the Local button, keyed on BackedUp; each button passes only
                    // its own kind to toggleFilter.
                    DevCameraRollFilterButton(
                        selected = CameraRollDevFilterKind.BackedUp in devCameraRollFilters.value,
                        contentDescription = "Filter backed up",
                        onToggle = {
                                                                                                               devCameraRollFilters.value =
                                toggleFilter(devCameraRollFilters.value, CameraRollDevFilterKind.BackedUp)
                        },
                        icon = {
                                                                                                               Icon(
                                                                                                                   imageVector = Icons.Outlined.CloudDone,
                                                                                                                   contentDescription = "Filter backed up",
                                                                                                                   modifier = Modifier.size(18.dp),
                                                                                                               )
                        },
                    )
                    // Orphan toggle, same pattern; the click lambda reads
                    // devCameraRollFilters.value when it runs, not when it was composed, so it
                    // always starts from the latest set.
                    DevCameraRollFilterButton(
                        selected = CameraRollDevFilterKind.Orphan in devCameraRollFilters.value,
                        contentDescription = "Filter orphans",
                        onToggle = {
                                                                                                               devCameraRollFilters.value =
                                toggleFilter(devCameraRollFilters.value, CameraRollDevFilterKind.Orphan)
                        },
                        icon = {
                                                                                                               Icon(
                                                                                                                   imageVector = Icons.Outlined.BrokenImage,
                                                                                                                   contentDescription = "Filter orphans",
                                                                                                                   modifier = Modifier.size(18.dp),
                                                                                                               )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Plain white up-arrow with a "Scroll to top" description for accessibility; it has no click
 * handling, so the caller must wrap it in a clickable control.
 */
@Composable
internal fun ScrollToTopIcon() {
    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Scroll to top", tint = Color.White)
}
