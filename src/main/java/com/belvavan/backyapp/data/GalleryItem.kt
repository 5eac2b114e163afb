package com.belvavan.backyapp.data

import android.net.Uri
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Shared shape for device-local and server media so both can be listed and ordered by
 * dateForSorting.
 */
sealed class GalleryItem {
    abstract val id: Long
    abstract val displayName: String
    abstract val dateForSorting: Long
    abstract val isVideo: Boolean

    data class Local(val item: MediaItem) : GalleryItem() {
        override val id: Long get() = item.id
        override val displayName: String get() = item.displayName
        /**
         * Local items order by their dateAdded value.
         */
        override val dateForSorting: Long get() = item.dateAdded
        override val isVideo: Boolean get() = item.isVideo
        /** The content URI as text, the form image loaders and Uri.parse take. */
        val uri: String get() = item.uri.toString()
        val contentUri: Uri get() = item.uri
        val filename: String get() = item.displayName
        val fileSize: Long get() = item.sizeBytes
        val width: Int? get() = item.width
        val height: Int? get() = item.height
        /** dateAdded in milliseconds. */
        val timestamp: Long get() = item.dateAdded * 1000L
    }

    data class Remote(
        override val id: Long,
        val filename: String,
        val desktopUrl: String,
        override val dateForSorting: Long,
        val durationMs: Long = 0L,
        val folder: String? = null,
        val deviceId: String
    ) : GalleryItem() {
        override val displayName: String get() = filename
        override val isVideo: Boolean
            get() = isBackedUpVideo(filename, durationMs)
        // JVM names keep these getters apart from the get*Url() functions below.
        @get:JvmName("thumbnailUrl") val thumbnailUrl: String get() = getThumbnailUrl()
        val imageUrl: String get() = getThumbnailUrl()
        @get:JvmName("fullImageUrl") val fullImageUrl: String get() = getFullImageUrl()
        @get:JvmName("videoProxyUrl") val videoProxyUrl: String get() = getVideoProxyUrl()
        @get:JvmName("videoTinyProxyUrl") val videoTinyProxyUrl: String get() = getVideoTinyProxyUrl()

        /**
         * The album the item is shown under: its folder, dated by [dateForSorting] in milliseconds
         * (server dates come in seconds or milliseconds).
         */
        data class AlbumInfo(val title: String?, val updatedAtMillis: Long?, val createdAtMillis: Long?)
        val album: AlbumInfo get() = AlbumInfo(folder ?: "default", normalizeEpochMillis(dateForSorting), null)

        /** Builds desktopUrl/pathPrefix/deviceId[/folder]/filename; the "default" folder is left out. */
        private fun buildServerMediaUrl(pathPrefix: String): String {
            // Trailing slashes are removed before parsing; addPathSegment then percent-encodes
            // each part, so a name with spaces or slashes stays one segment.
            val base = desktopUrl.trimEnd('/')
            val httpUrl = base.toHttpUrlOrNull()
            if (httpUrl != null) {
                val builder = httpUrl.newBuilder()
                builder.addPathSegment(pathPrefix)
                builder.addPathSegment(deviceId)
                if (folder != null && folder != "default") builder.addPathSegment(folder)
                builder.addPathSegment(filename)
                return builder.build().toString()
            }
            // Base URL could not be parsed: segments are joined as raw text without encoding,
            // using the untrimmed desktopUrl.
            return if (folder != null && folder != "default") {
                "$desktopUrl/$pathPrefix/$deviceId/$folder/$filename"
            } else {
                "$desktopUrl/$pathPrefix/$deviceId/$filename"
            }
        }

        fun getThumbnailUrl(): String = buildServerMediaUrl("thumbnail")

        /** Thumbnail URL with the micro=1 query flag, used for album grid cells. */
        fun getAlbumGridThumbnailUrl(): String {
            val base = buildServerMediaUrl("thumbnail")
            // If the built URL cannot be parsed, append the flag by hand, using & when a query
            // already exists.
            val httpUrl = base.toHttpUrlOrNull() ?: run {
                return if (base.contains("?")) "$base&micro=1" else "$base?micro=1"
            }
            return httpUrl.newBuilder().addQueryParameter("micro", "1").build().toString()
        }

        fun getFullImageUrl(): String = buildServerMediaUrl("file")
        /** Transcoded video URL (server /videoproxy/). */
        fun getVideoProxyUrl(): String = buildServerMediaUrl("videoproxy")

        /** Smaller transcoded video URL (server /videotinyproxy/). */
        fun getVideoTinyProxyUrl(): String = buildServerMediaUrl("videotinyproxy")
    }
}

/**
 * Values in 1..999,999,999,999 are taken as seconds, so 1,700,000,000 becomes
 * 1,700,000,000,000. Zero, negatives and larger values pass through unchanged.
 */
internal fun normalizeEpochMillis(ts: Long): Long = if (ts in 1..999_999_999_999L) ts * 1000L else ts

private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "webm", "avi", "mov", "3gp", "m4v")

/** A backed-up item is a video when it has a duration or a video file extension. */
internal fun isBackedUpVideo(filename: String, durationMs: Long): Boolean =
    durationMs > 0L || filename.substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS
