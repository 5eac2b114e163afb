/*
 * Passes the server's URL to tryRepairOrDrop and returns its Boolean result.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

internal suspend fun GalleryViewModel.repairOrDropServer(server: DiscoveredServer): Boolean =
    tryRepairOrDrop(server.url())
