package com.belvavan.backyapp.data

/**
 * Media ids whose upload failed permanently (the desktop refused it for good), with the error the
 * desktop gave. Such items are left out of the batch until [repaired] clears them.
 */
class PermanentUploadFailures {
    private val failures = LinkedHashMap<Long, String>()

    /** True when [mediaId] still needs an upload: not in [handledIds] and not failed permanently. */
    @Synchronized
    fun pending(mediaId: Long, handledIds: Set<Long>): Boolean =
        mediaId !in handledIds && mediaId !in failures

    @Synchronized
    fun record(mediaId: Long, result: UploadResult) {
        failures[mediaId] = result.error ?: "Upload failed"
    }

    @Synchronized
    fun repaired(mediaId: Long) {
        failures.remove(mediaId)
    }

    /** The failed ids and their errors, for the UI. */
    @Synchronized
    fun snapshot(): Map<Long, String> = LinkedHashMap(failures)
}
