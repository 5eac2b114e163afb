/*
 * Reports whether a bucket's cached counts reach its thumbnail and video targets.
 */
package com.belvavan.backyapp.data

internal fun OfflineCacheSettingsBucket.isFullyCached(): Boolean {
    if (targetThumbs <= 0) return cacheFolder == ""
    return cachedItems >= targetThumbs &&
        (targetVideos <= 0 || cachedVideos >= targetVideos)
}
