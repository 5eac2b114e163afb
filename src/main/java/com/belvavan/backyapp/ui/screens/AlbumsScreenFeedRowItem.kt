/*
 * Renders one row of a lazy feed list: an optional month divider, an optional header label, then a
 * line of exactly five gallery cells. Tapping a cell passes its item to the open callback, while a
 * long press writes the item into the caller's shared MutableState for the caller to react to.
 * Rows with fewer than five items are padded with spacers so that every cell keeps the same width.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belvavan.backyapp.data.GalleryItem

/**
 * The lazy list invokes one instance per index; feedLongPressTarget is state owned by the caller
 * and shared across all rows.
 */
internal class AlbumsScreenFeedRowItem(
    private val items: List<AllMemoriesFeedRow>,
    private val onOpenAllMemoriesFeedItem: (GalleryItem) -> Unit,
    private val feedLongPressTarget: MutableState<GalleryItem?>
) {

    /**
     * index must be a valid position in items, otherwise items[index] throws.
     */
    @Composable operator fun invoke(scope1: LazyItemScope, index: Int) {
        val row = items[index]
        // The divider appears only when monthStartLabel is non-null; otherwise the row starts
        // directly with the header or the grid.
        if (row.monthStartLabel != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Two weight(1f) lines split the width left after the label equally, so the label
                // sits centered between them.
                Box(
                    Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(Color(0xFFFFD54F).copy(alpha = 0.35f))
                )
                Text(
                    row.monthStartLabel,
                    color = Color(0xFFFFD54F),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold
                )
                Box(
                    Modifier
                        .weight(1f)
                        .height(1.dp)
                        .background(Color(0xFFFFD54F).copy(alpha = 0.35f))
                )
            }
        }
        // The header is independent of the month divider, so a row can show both, either or
        // neither.
        if (row.headerLabel != null) {
            Text(
                row.headerLabel,
                modifier = Modifier.padding(top = 14.dp, bottom = 8.dp),
                color = Color(0xFFFFD54F),
                style = MaterialTheme.typography.labelMedium
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // A row with 3 items draws 3 grid cells and 2 spacers, each weighted 1f, so each cell
            // takes one fifth of the width minus the 2dp gaps; items past index 4 are never shown.
            for (i in 0..4) {
                val feedItem = row.items.getOrNull(i)
                if (feedItem != null) {
                    // Local items use their uri string as the grouping key.
                    val groupKey = when (feedItem) {
                        is GalleryItem.Local -> feedItem.item.uri.toString()
                        is GalleryItem.Remote -> ""
                    }
                    // Keyed on both the callback and the item, so the lambda is rebuilt only when
                    // either changes, not on every recomposition.
                    val openItem = remember(onOpenAllMemoriesFeedItem, feedItem) { {
                        onOpenAllMemoriesFeedItem(feedItem)
                    } }
                    // Keyed only on feedItem, because the state object stays fixed for the life of this
                    // instance.
                    val pickLongTarget = remember(feedItem) { { feedLongPressTarget.value = feedItem } }
                    FeedGridItem(
                        item = feedItem,
                        groupKey = groupKey,
                        onOpen = openItem,
                        onLongPress = pickLongTarget,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
