package com.belvavan.backyapp.data

/**
 * Result of a dev echo-bytes round trip. Use [verifyRoundTrip] against the original blob
 * rather than trusting [sentLen] alone.
 */
data class DevEchoBytesResult(
    val sentLen: Int,
    /** Bytes echoed back by the server. */
    val echoedBytes: ByteArray,
) {
    /** True when every echoed byte matches [original]; empty blobs are valid. */
    fun verifyRoundTrip(original: ByteArray): Boolean =
        original.size == echoedBytes.size && original.contentEquals(echoedBytes)
}
