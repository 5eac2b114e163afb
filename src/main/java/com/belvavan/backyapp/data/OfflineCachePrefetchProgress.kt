package com.belvavan.backyapp.data

/** Prefetch progress for one cache folder in the given [phase]. */
data class OfflineCachePrefetchProgress(
    val cacheFolder: String,
    val label: String,
    val done: Int,
    val total: Int,
    val phase: OfflineCachePrefetchPhase,
)
