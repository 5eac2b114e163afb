package com.belvavan.backyapp.data

/**
 * With no item target, this counts as cached only when cacheFolder is empty.
 */
internal fun OfflineCacheSettingsBucket.isFullyCached(): Boolean {
    if (cacheItemTarget <= 0) return cacheFolder == ""
    return cachedThumbCount >= cacheItemTarget &&
        (cacheVideoTarget <= 0 || cachedVideoCount >= cacheVideoTarget)
}
