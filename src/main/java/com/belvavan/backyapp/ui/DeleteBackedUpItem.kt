/*
 * Removes a backed-up item by server id, reloads the stored list, and drops that id's fetched
 * pages.
 */
package com.belvavan.backyapp.ui

suspend fun GalleryViewModel.deleteBackedUpItem(serverId: Long) {
    backedUpRepository.deleteByServerId(serverId)
    _backedUpItems.value = backedUpRepository.getAll()
    _serverFetchedPages.value = _serverFetchedPages.value.filter { it.serverId != serverId }
}
