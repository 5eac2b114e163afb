/*
 * Suspends until the view model's discoveredDesktop flow holds a non-null server, then returns
 * that first server without collecting further.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal class FullReconnectFirstServerAction(private val viewModel: GalleryViewModel) {
    suspend operator fun invoke(): DiscoveredServer {
        return viewModel.discoveredDesktop.filterNotNull().first()
    }
}
