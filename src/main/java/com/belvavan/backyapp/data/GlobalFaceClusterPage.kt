/*
 * A page of face clusters plus offset, limit, total and hasMore.
 */
package com.belvavan.backyapp.data

data class GlobalFaceClusterPage(
    val clusters: List<FaceCluster>,
    val offset: Int,
    val limit: Int,
    val total: Int,
    val hasMore: Boolean,
)
