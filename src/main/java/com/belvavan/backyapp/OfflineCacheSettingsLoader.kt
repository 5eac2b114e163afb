package com.belvavan.backyapp

import com.belvavan.backyapp.data.OfflineCacheSettingsBucket
import com.belvavan.backyapp.ui.GalleryViewModel

/** Load offline cache settings buckets. */
internal suspend fun offlineCacheSettingsLoader(viewModel: GalleryViewModel): List<OfflineCacheSettingsBucket> =
    viewModel.loadOfflineCacheSettingsBuckets()
