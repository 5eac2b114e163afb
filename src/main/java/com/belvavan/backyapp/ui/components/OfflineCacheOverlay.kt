package com.belvavan.backyapp.ui.components

/** Offline cache state shown over a thumbnail cell. */
enum class OfflineCacheOverlay {
    Partial,
    ThumbsFull,
    FullyPlayable,
}
