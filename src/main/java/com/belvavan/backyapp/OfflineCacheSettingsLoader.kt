package com.belvavan.backyapp

import com.belvavan.backyapp.data.OfflineCacheSettingsBucket
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.loadOfflineCacheSettingsBuckets

/** Load offline cache settings buckets. */
internal suspend fun offlineCacheSettingsLoader(viewModel: GalleryViewModel): List<OfflineCacheSettingsBucket> =
    viewModel.loadOfflineCacheSettingsBuckets()
