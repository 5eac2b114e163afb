package com.belvavan.backyapp.data

import android.content.Context
import android.net.Uri
import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Multipart file part that streams [uri] from the content resolver while OkHttp writes it, so the
 * bytes never sit in memory. [onProgress] gets the bytes written so far and [contentLength].
 */
class StreamingUriRequestBody(
    private val context: Context,
    private val uri: Uri,
    private val contentLength: Long,
    private val contentType: MediaType?,
    private val onProgress: (Long, Long) -> Unit = { _, _ -> },
) : RequestBody() {

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = contentLength

    override fun writeTo(sink: BufferedSink) {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IOException("Could not open $uri")
        input.use { stream ->
            val buf = ByteArray(64 * 1024)
            var written = 0L
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                sink.write(buf, 0, n)
                written += n
                onProgress(written, contentLength)
            }
        }
    }
}
