/*
 * Renders the top of the albums screen as one column, from top to bottom: two offline-cache
 * prefetch banners, a cleanup popup, an optional disk gauge and a backup progress gauge. Content
 * extends AnimatedVisibilityScope, so it must be called from inside an animated-visibility content
 * block. The three tutorial coordinate holders are filled as the gauges are laid out.
 * showFreeUpBadge is read to gate the popup, passed to the popup, and set by the backup toggle.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.ui.DiskSpace
import com.belvavan.backyapp.ui.components.offlineCacheBannerEnterTransition
import com.belvavan.backyapp.ui.components.offlineCacheBannerExitTransition

/**
 * Screen values are plain vals read during composition, so new values reach the UI only through a
 * new instance; the MutableState fields are shared with the caller instead.
 */
internal class AlbumsScreenAnimatedContent(
    private val offlineCachePrefetchActiveBanner: String?,
    private val offlineCachePrefetchCompleteBanner: String?,
    private val canFreeUp: Boolean,
    private val freeUpSpaceBatchSizeBytes: Long,
    private val showCleanupPopup: Boolean,
    private val diskSpace: DiskSpace?,
    private val backupProgress: Pair<Int, Int>,
    private val notBackedUpBytes: Long,
    private val batchBackupRunning: Boolean,
    private val onBatchBackupToggle: () -> Unit,
    private val discoveredDesktop: DiscoveredServer?,
    private val onFreeUpSpaceClick: () -> Unit,
    private val onOpenOfflineCache: () -> Unit,
    private val onDismissOfflineCachePrefetchActive: () -> Unit,
    private val onDismissOfflineCachePrefetchComplete: () -> Unit,
    private val showFreeUpBadge: MutableState<Boolean>,
    private val tutorialDiskCoords: MutableState<LayoutCoordinates?>,
    private val tutorialBackupCoords: MutableState<LayoutCoordinates?>,
    private val tutorialPlayRowCoords: MutableState<LayoutCoordinates?>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The banner shows while its line is non-null; once the line turns null the exit
            // transition plays, and the banner function is then recomposed with a null line.
            AnimatedVisibility(
                visible = offlineCachePrefetchActiveBanner != null,
                enter = offlineCacheBannerEnterTransition,
                exit = offlineCacheBannerExitTransition
            ) {
                AlbumsScreenAppLevelBanners.prefetchActiveBanner(
                    line = offlineCachePrefetchActiveBanner,
                    onOpenOfflineCache = onOpenOfflineCache,
                    onDismissOfflineCachePrefetch = onDismissOfflineCachePrefetchActive
                )
            }
            // The completion banner works the same way but takes no open-cache callback, only a
            // dismiss callback.
            AnimatedVisibility(
                visible = offlineCachePrefetchCompleteBanner != null,
                enter = offlineCacheBannerEnterTransition,
                exit = offlineCacheBannerExitTransition
            ) {
                AlbumsScreenAppLevelBanners.prefetchCompleteBanner(
                    line = offlineCachePrefetchCompleteBanner,
                    onDismissOfflineCachePrefetchComplete = onDismissOfflineCachePrefetchComplete
                )
            }
            // All four conditions must hold; for example, with the badge on and canFreeUp true but
            // a batch size of 0 bytes, the popup stays hidden.
            val showCleanup = showFreeUpBadge.value &&
                canFreeUp && freeUpSpaceBatchSizeBytes > 0L && showCleanupPopup
            AnimatedVisibility(
                visible = showCleanup,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                AlbumsScreenAppLevelBanners.cleanupPopup(
                    freeUpSpaceBatchSizeBytes = freeUpSpaceBatchSizeBytes,
                    onFreeUpSpaceClick = onFreeUpSpaceClick,
                    showFreeUpBadge = showFreeUpBadge
                )
            }
            // The gauge and its spacer appear only when disk space is known; while it is null,
            // tutorialDiskCoords keeps whatever value it last had.
            diskSpace?.let { disk ->
                DiskGauge(
                    disk,
                    Modifier
                        .onGloballyPositioned { tutorialDiskCoords.value = it }
                )
                Spacer(modifier = Modifier.padding(vertical = 4.dp))
            }
            // backupProgress is read as (not backed up, total).
            val (notBackedUp, total) = backupProgress
            // Arguments are positional; the first is the backed-up count, so a backupProgress of
            // (3, 10) is shown as 7 of 10.
            BackupProgressGauge(
                total - notBackedUp,
                total,
                notBackedUpBytes,
                batchBackupRunning,
                {
                    // Toggling while a batch backup runs re-arms the free-up badge when cleanup is possible
                    if (batchBackupRunning && canFreeUp && showCleanupPopup) {
                        // This uses the batchBackupRunning value from the current composition and
                        // is set before the toggle callback runs.
                        showFreeUpBadge.value = true
                    }
                    onBatchBackupToggle()
                },
                discoveredDesktop != null,
                canFreeUp,
                onFreeUpSpaceClick,
                Modifier
                    .onGloballyPositioned { tutorialBackupCoords.value = it },
                Modifier
                    .onGloballyPositioned { tutorialPlayRowCoords.value = it }
            )
            // Keeps a gap of 4 dp above and below after the backup gauge, the same as after the
            // disk gauge.
            Spacer(modifier = Modifier.padding(vertical = 4.dp))
        }
    }
}
