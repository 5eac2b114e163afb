/*
 * Builds thumbnail URLs for face images under a desktop base URL and recovers the relative thumb
 * path from one. Each builder adds fixed path segments to the parsed base. If the base does not
 * parse as an HTTP URL, the builder joins the strings with slashes instead.
 */
package com.belvavan.backyapp.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun buildFaceThumbnailUrl(desktopUrl: String, deviceId: String, folder: String, thumbPath: String): String {
    // Any blank argument yields an empty string rather than a partial URL.
    if (desktopUrl.isBlank() || deviceId.isBlank() || folder.isBlank() || thumbPath.isBlank()) return ""
    val parsed = desktopUrl.trimEnd('/').toHttpUrlOrNull()
    return if (parsed != null) {
        // thumbPath may span folders. Each non-empty piece becomes its own encoded segment, so
        // "a//b.jpg" adds a and then b.jpg.
        parsed.newBuilder()
            .addPathSegment("face")
            .addPathSegment(deviceId)
            .addPathSegment(folder)
            .apply { thumbPath.split('/').filter { it.isNotEmpty() }.forEach { addPathSegment(it) } }
            .build()
            .toString()
    } else {
        "$desktopUrl/face/$deviceId/$folder/$thumbPath"
    }
}

fun buildGlobalFaceThumbnailUrl(desktopUrl: String, deviceId: String, thumbPath: String): String {
    if (desktopUrl.isBlank() || deviceId.isBlank() || thumbPath.isBlank()) return ""
    val parsed = desktopUrl.trimEnd('/').toHttpUrlOrNull()
    return if (parsed != null) {
        parsed.newBuilder()
            .addPathSegment("global-face")
            .addPathSegment(deviceId)
            .apply { thumbPath.split('/').filter { it.isNotEmpty() }.forEach { addPathSegment(it) } }
            .build()
            .toString()
    } else {
        "$desktopUrl/global-face/$deviceId/$thumbPath"
    }
}

/** Relative thumb path used inside [buildFaceThumbnailUrl] for the same folder. */
internal fun extractFaceThumbPathFromUrl(url: String, folder: String): String {
    if (url.isBlank() || folder.isBlank()) return ""
    val marker = "/$folder/"
    // Takes the text after the first "/folder/". For example, folder f in .../face/d1/f/a/b.jpg
    // gives a/b.jpg, and a URL without the marker gives "".
    val idx = url.indexOf(marker)
    if (idx < 0) return ""
    return url.substring(idx + marker.length)
}
