package com.belvavan.backyapp

import androidx.compose.runtime.State
import com.belvavan.backyapp.ui.GalleryViewModel
import kotlinx.coroutines.delay

// Hides the offline-cache prefetch banner a few seconds after it appears.
internal suspend fun clearPrefetchBannerAfterDelay(viewModel: GalleryViewModel, banner: State<String?>) {
    // Does nothing without a banner. If the caller is cancelled during the delay, the banner
    // stays.
    if (banner.value != null) {
        delay(8000L)
        viewModel.clearOfflineCachePrefetchCompleteBanner()
    }
}
