package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.components.OfflineCacheSlideBanner
import com.belvavan.backyapp.ui.theme.galleryAccent

/** The banners and the cleanup popup shown above the main screen's gauges. */
internal object AlbumsScreenAppLevelBanners {

    /**
     * Offline-cache prefetch in progress: tap opens the offline cache, a sideways swipe dismisses.
     * While it animates out [line] is already null, so the last line shown is kept.
     */
    @Composable
    fun prefetchActiveBanner(
        line: String?,
        onOpenOfflineCache: () -> Unit,
        onDismissOfflineCachePrefetch: () -> Unit,
    ) {
        OfflineCacheSlideBanner(
            text = rememberLastLine(line),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            isLoading = true,
            onClick = onOpenOfflineCache,
            onDismiss = onDismissOfflineCachePrefetch,
        )
    }

    /** Offline-cache prefetch finished (or stopped at its limit); a sideways swipe dismisses. */
    @Composable
    fun prefetchCompleteBanner(
        line: String?,
        onDismissOfflineCachePrefetchComplete: () -> Unit,
    ) {
        OfflineCacheSlideBanner(
            text = rememberLastLine(line),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            onDismiss = onDismissOfflineCachePrefetchComplete,
        )
    }

    /**
     * Offers to free [freeUpSpaceBatchSizeBytes] of already backed-up items. Both the button and
     * the close icon put the popup away by clearing [showFreeUpBadge].
     */
    @Composable
    fun cleanupPopup(
        freeUpSpaceBatchSizeBytes: Long,
        onFreeUpSpaceClick: () -> Unit,
        showFreeUpBadge: MutableState<Boolean>,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFF2A2A2A))
                .padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${formatDiskSize(freeUpSpaceBatchSizeBytes)} on this phone is already backed up",
                modifier = Modifier.weight(1f),
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
            TextButton(
                onClick = {
                    showFreeUpBadge.value = false
                    onFreeUpSpaceClick()
                },
            ) {
                Text("Free up", color = galleryAccent)
            }
            IconButton(onClick = { showFreeUpBadge.value = false }, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
            }
        }
    }

    /** [line], or while it is null the last non-null value it had. */
    @Composable
    private fun rememberLastLine(line: String?): String {
        val last = remember { mutableStateOf(line.orEmpty()) }
        if (line != null) last.value = line
        return last.value
    }
}
