package com.belvavan.backyapp.debug

/** Single log entry: datetime, method, URL, and optional response (code + body). */
data class NetworkLogEntry(
    val datetime: String,
    val method: String,
    val url: String,
    val responseCode: Int?,
    val responseBody: String?,
) {
    /** Request line: datetime, method and URL. */
    fun requestDisplay(): String = "[$datetime] $method $url"

    /** Response code and body (truncated to 200 chars). Empty string if no response yet. */
    fun responseDisplay(): String = buildString {
        // Stays an empty string when there is no code and the body is null or blank.
        if (responseCode != null) append("  → $responseCode")
        responseBody?.takeIf { it.isNotBlank() }?.let { body ->
            val short = body.take(200)
            if (short.isNotEmpty()) {
                // Put the body on its own line only when a code was written before it.
                if (isNotEmpty()) append("\n  ")
                append(short)
                // The check uses the full length, so a body of exactly 200 chars is shown whole
                // and still gets "...".
                if (body.length >= 200) append("...")
            }
        }
    }
}
