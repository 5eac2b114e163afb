package com.belvavan.backyapp

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.data.OfflineCacheSettingsBucket
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.loadOfflineCacheSettingsBuckets

/** Loads the offline cache settings buckets and stores them in [offlineCacheBucketRows]. */
internal suspend fun loadOfflineCacheBuckets(
    model: GalleryViewModel,
    offlineCacheBucketRows: MutableState<List<OfflineCacheSettingsBucket>>,
) {
    // The list is replaced in one assignment once loading finishes; earlier rows stay until then.
    offlineCacheBucketRows.value = model.loadOfflineCacheSettingsBuckets()
}
