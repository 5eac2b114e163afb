/*
 * Suspends while collecting model.discoveredDesktop, handing each emitted value to
 * DiscoveredDesktopCollector.
 */
package com.belvavan.backyapp.ui

suspend fun observeDiscoveredDesktop(model: GalleryViewModel) {
    model.discoveredDesktop.collect(DiscoveredDesktopCollector)
}
