package com.belvavan.backyapp.data

// One representative face for a cluster: a local thumbnail path and its thumbnail URL.
data class FaceRepresentative(val thumbPath: String, val thumbnailUrl: String)
