package com.belvavan.backyapp.util

import java.io.File

/**
 * Turns a thumbnail source string into the model Coil loads: a blank source gives null, so the
 * image shows nothing instead of failing on an empty request; a bare absolute path (a cached file)
 * gives a [File]; URLs and content:// or file:// URIs pass through as they are.
 */
fun resolveCoilModelForThumbnail(data: String?): Any? = when {
    data.isNullOrBlank() -> null
    data.startsWith("/") -> File(data)
    else -> data
}
