/*
 * Returns the Boolean that tryRepairOrDrop gives for the tunnel URL, without changing it.
 */
package com.belvavan.backyapp.ui

private suspend fun GalleryViewModel.repairOrDropTunnel(tunnelUrl: String): Boolean =
    tryRepairOrDrop(tunnelUrl)
