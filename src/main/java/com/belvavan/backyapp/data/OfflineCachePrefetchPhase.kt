/*
 * Names the two prefetch stages a progress report can be in.
 */
package com.belvavan.backyapp.data

enum class OfflineCachePrefetchPhase { Thumbnails, Videos }
