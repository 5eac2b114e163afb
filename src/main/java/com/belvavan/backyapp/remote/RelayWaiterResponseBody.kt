package com.belvavan.backyapp.remote

import java.io.InputStream

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.BufferedSource
import okio.buffer
import okio.source

class RelayWaiterResponseBody(
    private val mediaType: MediaType?,
    private val waiter: DesktopRemoteSession.RelayWaiter
) : ResponseBody() {
    override fun contentType(): MediaType? = mediaType

    /**
     * -1 tells OkHttp the length is unknown, so the body is read until the pipe ends.
     */
    override fun contentLength(): Long = -1L

    override fun source(): BufferedSource {
        val ins = waiter.pipeIn as InputStream
        return ins.source().buffer()
    }
}
