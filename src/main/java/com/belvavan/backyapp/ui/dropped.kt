package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

/**
 * Returns whatever tryRepairOrDrop reports for this desktop's URL.
 */
suspend fun GalleryViewModel.dropped(desktop: DiscoveredServer): Boolean =
    tryRepairOrDrop(desktop.url())
