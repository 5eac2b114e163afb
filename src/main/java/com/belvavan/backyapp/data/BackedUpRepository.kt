package com.belvavan.backyapp.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private const val ROOM_MAX_RECORDS = 20_000

class BackedUpRepository(private val dao: BackedUpDao) {

    /**
     * Marks a media item as backed up.
     *
     * [serverId] is the server-side id of the backed-up file.
     * [mediaId]  is Android's MediaStore `_id` for the local file.
     * If [serverId] is 0 we use -mediaId as the stored serverId.
     */
    suspend fun markBackedUp(
        serverId: Long,
        mediaId: Long,
        desktopUrl: String,
        filename: String,
        originalDateAdded: Long = 0L,
        durationMs: Long = 0L,
    ) {
        // Without a server id, the negated media id keeps the stored key distinct per media item;
        // mediaId 42 becomes -42, and 0 with 0 stays 0.
        val effectiveServerId = if (serverId != 0L) serverId else -mediaId
        dao.insert(
            BackedUpMedia(
                serverId = effectiveServerId,
                mediaId = mediaId,
                desktopUrl = desktopUrl,
                filename = filename,
                backedUpAt = System.currentTimeMillis(),
                originalDateAdded = originalDateAdded,
                durationMs = durationMs,
            )
        )
        // Keep the table at no more than ROOM_MAX_RECORDS records
        dao.trimToMax(ROOM_MAX_RECORDS)
    }

    /** Deletes the local record identified by [serverId]. */
    suspend fun deleteByServerId(serverId: Long) {
        dao.deleteByServerId(serverId)
    }

    /** Deletes the local record for a file identified by [filename]. */
    suspend fun deleteByFilename(filename: String) {
        dao.deleteByFilename(filename)
    }

    /** Bulk-insert records. */
    suspend fun insertAll(media: List<BackedUpMedia>) {
        // An empty list returns before touching the dao, so no trim runs.
        if (media.isEmpty()) return
        dao.insertAll(media)
        // Trimming after the insert counts the whole batch toward the cap, so a large batch is cut
        // back in the same call.
        dao.trimToMax(ROOM_MAX_RECORDS)
    }

    /** Returns how many records are currently stored. */
    suspend fun count(): Int = dao.count()

    /**
     * A null lookup result means no row exists for this media id.
     */
    suspend fun isBackedUp(mediaId: Long): Boolean = dao.isBackedUp(mediaId) != null

    suspend fun getFilename(mediaId: Long): String? = dao.getFilenameByMediaId(mediaId)

    /**
     * The set drops duplicate media ids and is rebuilt on every emission of observeAll.
     */
    fun backedUpMediaIds(): Flow<Set<Long>> =
        dao.observeAll().map { list -> list.map { it.mediaId }.toSet() }

    fun observeAll(): Flow<List<BackedUpMedia>> = dao.observeAll()

    suspend fun getAll(): List<BackedUpMedia> = dao.getAll()

    suspend fun deleteByMediaId(mediaId: Long) {
        dao.deleteByMediaId(mediaId)
    }

    suspend fun deleteAll() {
        dao.deleteAll()
    }
}
