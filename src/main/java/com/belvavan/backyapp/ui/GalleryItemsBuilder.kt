/*
 * Merges on-device media with backed-up entries into one gallery list, newest first. Local items
 * are added unchanged. Backed-up entries from both sources are skipped when their media id matches
 * a local item, deduplicated by filename, and turned into remote items tagged with this device's
 * id. Remote items fall back to other fields when their date, id or URL is unset, so every item
 * has a sort date.
 */
package com.belvavan.backyapp.ui

import android.content.Context
import com.belvavan.backyapp.data.BackedUpMedia
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.data.MediaItem
import com.belvavan.backyapp.discovery.DiscoveredServer

internal class GalleryItemsBuilder(
    private val context: Context
) {
    suspend operator fun invoke(
        localItems: List<MediaItem>,
        servedFromDesktopList: List<BackedUpMedia>,
        uploadedToPhoneList: List<BackedUpMedia>,
        desktopServer: DiscoveredServer?
    ): List<GalleryItem> {
        val localIds = localItems.map { it.id }.toSet()
        val galleryItems = mutableListOf<GalleryItem>()

        // Local media
        localItems.forEach { item ->
            galleryItems.add(GalleryItem.Local(item))
        }

        // Cached/remote: only add those whose media id is NOT already on this device
        val servedFromDesktop = servedFromDesktopList
            .filter { it.mediaId !in localIds }
        val uploadedToPhone = uploadedToPhoneList
            .filter { it.mediaId !in localIds }
        val desktopUrl = desktopServer?.url() ?: ""
        val currentDeviceId = DeviceIdManager.getOrCreateDeviceId(context)

        (servedFromDesktop + uploadedToPhone)
            .distinctBy { it.filename }
            .forEach { backedUp ->
                val dateForSorting = if (backedUp.originalDateAdded != 0L) {
                    backedUp.originalDateAdded
                } else {
                    backedUp.backedUpAt / 1000
                }
                // Zero mediaId falls back to serverId.
                val itemId = if (backedUp.mediaId != 0L) {
                    backedUp.mediaId
                } else {
                    backedUp.serverId
                }
                // With no discovered server the URL is blank, so the entry's stored desktopUrl is
                // used.
                val desktopUrlToUse = desktopUrl.ifBlank { backedUp.desktopUrl }
                galleryItems.add(
                    GalleryItem.Remote(
                        id = itemId,
                        filename = backedUp.filename,
                        desktopUrl = desktopUrlToUse,
                        dateForSorting = dateForSorting,
                        durationMs = backedUp.durationMs,
                        deviceId = currentDeviceId
                    )
                )
            }

        // The sort is stable, so on equal dates local items stay ahead of remote ones.
        return galleryItems.sortedByDescending { it.dateForSorting }
    }
}
