/*
 * Sets the discovered desktop's link kind to the given kind. A desktop already marked UdpLan is
 * never changed, and nothing happens when no desktop is known.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DesktopLinkKind

internal class DesktopLinkKindUpdate(
    private val viewModel: GalleryViewModel,
    private val kind: DesktopLinkKind,
) {
    suspend operator fun invoke() {
        viewModel._discoveredDesktop.value?.let { desktop ->
            if (desktop.linkKind != DesktopLinkKind.UdpLan) {
                viewModel._discoveredDesktop.value = desktop.copy(linkKind = kind)
            }
        }
    }
}
