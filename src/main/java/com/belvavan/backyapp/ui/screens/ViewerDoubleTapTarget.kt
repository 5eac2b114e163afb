/*
 * Closed set of two singleton double-tap targets: zoom in or zoom out.
 */
package com.belvavan.backyapp.ui.screens

internal sealed class ViewerDoubleTapTarget {
    data object ZoomIn : ViewerDoubleTapTarget()
    data object ZoomOut : ViewerDoubleTapTarget()
}
