package com.belvavan.backyapp.data

import android.graphics.RectF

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
    /** Thumb path of the representative the user picked for this person; null keeps the best face. */
    val representativeFaceId: String? = null,
    /** Where the face sits in the representative image, as fractions of its size; null when the image is the crop. */
    val representativeFaceBox: RectF? = null,
) {
    /** The person's name, or null while the cluster is unnamed. */
    val personName: String? get() = displayName.takeIf { it.isNotBlank() }
    val photoCount: Int get() = count
    val representativePhotoId: Long get() = originalMediaId.toLongOrNull() ?: 0L
    /** The picked representative's crop (its thumb path is [representativeFaceId]), else the best face. */
    val representativeUri: String
        get() = representatives.firstOrNull { it.thumbPath == representativeFaceId }?.thumbnailUrl ?: bestFaceThumbnailUrl
}
