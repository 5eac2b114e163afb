package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MediaItem
import com.belvavan.backyapp.discovery.DiscoveredServer

/** Pairs the discovered desktop with the current media items. */
class DesktopForSyncPairer : suspend (DiscoveredServer?, List<MediaItem>) -> Pair<DiscoveredServer?, List<MediaItem>> {
    /**
     * Passes both inputs through unchanged so one handler sees desktop and items together.
     */
    override suspend operator fun invoke(desktop: DiscoveredServer?, items: List<MediaItem>): Pair<DiscoveredServer?, List<MediaItem>> =
        desktop to items
}
