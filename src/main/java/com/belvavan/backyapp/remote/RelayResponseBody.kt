/*
 * Exposes an InputStream as an OkHttp response body of unknown length (-1), so readers read until
 * the stream ends. Each source() call wraps the same stream again.
 */
package com.belvavan.backyapp.remote

import java.io.InputStream

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.BufferedSource
import okio.buffer
import okio.source

class RelayResponseBody(
    private val mediaType: MediaType?,
    private val pipeIn: InputStream
) : ResponseBody() {
    override fun contentType(): MediaType? = mediaType

    override fun contentLength(): Long = -1L

    override fun source(): BufferedSource {
        return pipeIn.source().buffer()
    }
}
