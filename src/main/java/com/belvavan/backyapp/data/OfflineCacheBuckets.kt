package com.belvavan.backyapp.data

/**
 * Names the offline-cache download buckets. The desktop's root folder (Camera Roll) is stored
 * under [ROOT_SENTINEL], the empty folder name.
 */
object OfflineCacheBuckets {
    const val ROOT_SENTINEL = OfflineCacheRepository.CAMERA_ROLL_FOLDER
}
