/*
 * Computes whether the offline cache backup queue may drain from the cache flag, queue flag,
 * cached-item flag and the desktop's link kind.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.DiscoveredServer

/** Queue drain is allowed only over a LAN link. */
class OfflineCacheBackupQueueCombiner :
    suspend (
        DiscoveredServer?,
        Boolean,
        Boolean,
        Boolean,
    ) -> Boolean {
    /**
     * Example: cache on, queue off, items present, desktop null gives false, since the null link
     * kind never equals UdpLan.
     */
    override suspend operator fun invoke(
        desktop: DiscoveredServer?,
        cacheEnabled: Boolean,
        offlineQueueEnabled: Boolean,
        hasCacheItems: Boolean,
    ): Boolean =
        cacheEnabled &&
            (offlineQueueEnabled || hasCacheItems) &&
            desktop?.linkKind == DesktopLinkKind.UdpLan
}
