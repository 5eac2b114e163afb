package com.belvavan.backyapp.data

// One clustered person. [bestFaceThumbnailUrl] and [originalMediaId] point at the best
// face observed for this person. [sourceFilenames] is the list of distinct filenames
// this person appears in.
// [bestFaceThumbPath] is a local filesystem path to a cropped head thumbnail derived
// from the best observation; empty when there is none.
// [representatives] carries representative face crops for this person.
data class FaceCluster(
    val clusterId: Long,
    val bestFaceThumbnailUrl: String,
    val bestFaceThumbPath: String = "",
    val originalMediaId: String,
    val count: Int,
    val sourceFilenames: List<String> = emptyList(),
    val representatives: List<FaceRepresentative> = emptyList(),
    val displayName: String = "",
    /** Face id the user picked to stand for this person; null keeps the best face. */
    val representativeFaceId: String? = null,
) {
    /** The person's name, or null while the cluster is unnamed. */
    val personName: String? get() = displayName.takeIf { it.isNotBlank() }
    val photoCount: Int get() = count
    val representativePhotoId: Long get() = originalMediaId.toLongOrNull() ?: 0L
    val representativeUri: String get() = bestFaceThumbnailUrl
}
