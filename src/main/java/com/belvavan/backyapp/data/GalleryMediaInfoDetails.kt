/*
 * Holds the optional camera and location text for one gallery item.
 */
package com.belvavan.backyapp.data

data class GalleryMediaInfoDetails(
    val cameraLine: String?,
    val locationLine: String?,
)
