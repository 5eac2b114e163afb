/*
 * Builds the camera and location lines for a gallery item on the IO dispatcher. Local items are
 * read from their content URI: EXIF supplies make, model and GPS coordinates. Videos with no EXIF
 * location fall back to container metadata, which is formatted like the EXIF coordinates when it
 * parses as ISO 6709. Remote items get both lines null, and read failures leave the unset lines
 * null instead of throwing.
 */
package com.belvavan.backyapp.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

suspend fun loadGalleryMediaInfoDetails(context: Context, item: GalleryItem): GalleryMediaInfoDetails =
    withContext(Dispatchers.IO) {
        when (item) {
            is GalleryItem.Local -> readLocalMediaDetails(context, item.item)
            is GalleryItem.Remote -> GalleryMediaInfoDetails(null, null)
        }
    }

private fun readLocalMediaDetails(context: Context, item: MediaItem): GalleryMediaInfoDetails {
    var cameraLine: String? = null
    var locationLine: String? = null

    try {
        // A null stream, or an exception while opening it, leaves both lines null. EXIF errors are
        // swallowed by runCatching, which keeps any line already set.
        context.contentResolver.openInputStream(item.uri)?.use { stream ->
            runCatching {
                val exif = ExifInterface(stream)
                cameraLine = cameraFromExif(exif)
                val latLong = FloatArray(2)
                if (exif.getLatLong(latLong)) {
                    // Locale.US forces a dot decimal point, so the comma only separates the two
                    // values: 48.8584, 2.2945 becomes "48.85840, 2.29450".
                    locationLine = String.format(Locale.US, "%.5f, %.5f", latLong[0], latLong[1])
                }
            }
        }
    } catch (_: Exception) {
    }

    // Videos usually carry no EXIF GPS data; fall back to the container metadata.
    if (item.isVideo && locationLine.isNullOrBlank()) {
        locationLine = readVideoLocation(context, item.uri)
    }

    return GalleryMediaInfoDetails(
        cameraLine = cameraLine?.trim()?.takeIf { it.isNotEmpty() },
        locationLine = locationLine?.trim()?.takeIf { it.isNotEmpty() },
    )
}

private fun cameraFromExif(exif: ExifInterface): String? {
    val make = exif.getAttribute(ExifInterface.TAG_MAKE)?.trim()?.removeSurrounding("\"")?.takeIf { it.isNotEmpty() }
    val model = exif.getAttribute(ExifInterface.TAG_MODEL)?.trim()?.removeSurrounding("\"")?.takeIf { it.isNotEmpty() }
    if (make == null && model == null) return null
    // Avoids repeating the make: make Canon with model Canon EOS R5 yields just "Canon EOS R5".
    if (model != null && make != null && model.contains(make, ignoreCase = true)) return model
    return listOfNotNull(make, model).joinToString(" ").trim().takeIf { it.isNotEmpty() }
}

private fun readVideoLocation(context: Context, uri: Uri): String? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        // The trailing slash is stripped before parsing, so "+37.7749-122.4194/" reaches the
        // parser as "+37.7749-122.4194".
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
            ?.trim()
            ?.removeSuffix("/")
            ?.let { iso ->
                // Keep the raw value when it is not in the expected ISO 6709 form.
                parseIso6709Location(iso) ?: iso.takeIf { it.isNotEmpty() }
            }
    } catch (_: Exception) {
        null
    } finally {
        try {
            // Release runs in finally, so the retriever is freed even when setDataSource throws.
            retriever.release()
        } catch (_: Exception) {
        }
    }
}

private fun parseIso6709Location(iso: String): String? {
    // Only exactly two signed decimal numbers match. A third altitude component fails the match
    // and returns null, so the caller keeps the raw string: "+37.7749-122.4194" gives "37.77490,
    // -122.41940".
    val match = Regex("^([+-]\\d+(?:\\.\\d+)?)([+-]\\d+(?:\\.\\d+)?)$").find(iso.trim()) ?: return null
    val lat = match.groupValues[1].toDoubleOrNull() ?: return null
    val lon = match.groupValues[2].toDoubleOrNull() ?: return null
    return String.format(Locale.US, "%.5f, %.5f", lat, lon)
}
