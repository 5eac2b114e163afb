/*
 * Shows one gallery item's details in a padded full-width column with 8dp gaps: a title, a
 * subtitle and four labelled metadata lines built from text the caller has already formatted.
 * Below them, a button clears feedLongPressTarget and then passes target to
 * onOpenAllMemoriesFeedItem.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * Every label arrives as a finished string, so empty values show as just their prefix, e.g.
 * "Camera: ".
 */
internal class FeedMemoryBottomSheetContent(
    private val sheetTitle: String,
    private val subtitle: String,
    private val dateLabel: String,
    private val takenDateLabel: String,
    private val cameraLabel: String,
    private val locationLabel: String,
    private val onOpenAllMemoriesFeedItem: (GalleryItem) -> Unit,
    private val target: GalleryItem,
    private val feedLongPressTarget: MutableState<GalleryItem?>,
) {
    @Composable
    fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(sheetTitle, color = Color.White, style = MaterialTheme.typography.titleMedium)
            // The subtitle gets a fixed amber colour so it stands apart from the white title.
            Text(subtitle, color = Color(0xFFFFD54F), style = MaterialTheme.typography.bodySmall)
            // The date and taken lines use white at 82% alpha, which is dimmer than the title. The
            // camera and location lines use the theme's galleryOnSecondary instead.
            Text(
                "Date: $dateLabel",
                color = Color.White.copy(alpha = 0.82f),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Taken: $takenDateLabel",
                color = Color.White.copy(alpha = 0.82f),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Camera: $cameraLabel",
                color = galleryOnSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Location: $locationLabel",
                color = galleryOnSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Dismiss the sheet before opening the item
            val onClick =
                remember(onOpenAllMemoriesFeedItem, target) {
                    {
                        // The state object is captured by reference and is not a remember key, so
                        // only a new callback or target rebuilds this lambda.
                        feedLongPressTarget.value = null
                        onOpenAllMemoriesFeedItem(target)
                    }
                }
            TextButton(onClick = onClick) {
                Text("Open in All memories")
            }
        }
    }
}
