/*
 * Turns saved favorites into remote gallery entries that carry only metadata, each stamped with
 * the current server's URL and this device's id.
 */
package com.belvavan.backyapp.ui

import android.content.Context
import com.belvavan.backyapp.data.DeviceIdManager
import com.belvavan.backyapp.data.Favorite
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.discovery.DiscoveredServer

/** Pure: maps full Favorite list to GalleryItem.Remote (metadata only). */
internal class FavoritesGalleryItemsMapper(
    private val context: Context,
) {
    suspend operator fun invoke(list: List<Favorite>, server: DiscoveredServer?): List<GalleryItem.Remote> {
        // With no server the base URL is empty.
        val baseUrl = server?.url().orEmpty()
        val deviceId = DeviceIdManager.getOrCreateDeviceId(context)
        // Each id hashes "folder|filename" and clears the sign bit so it is never negative,
        // addedAt is multiplied by 1000, and the "default" folder becomes null.
        return list.map { f ->
            GalleryItem.Remote(
                id = "${f.folder}|${f.filename}".hashCode().toLong().and(0x7FFFFFFFFFFFFFFFL),
                filename = f.filename,
                desktopUrl = baseUrl,
                dateForSorting = f.addedAt * 1000L,
                folder = if (f.folder == "default") null else f.folder,
                deviceId = deviceId
            )
        }
    }
}
