/*
 * Room queries over the offline_cache table, whose rows are found by album name, filename and
 * variant and carry a size and a media kind. Lookups, upserts and scoped deletes serve single
 * entries. The aggregate queries group rows into per-folder buckets and relabel the root sentinel
 * as 'zzzRoot', producing size, thumb and playable-video statistics. Methods that do not return a
 * Flow are blocking, so Room rejects them on the main thread unless main-thread queries are
 * allowed.
 */
package com.belvavan.backyapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineCacheDao {

    /**
     * Matches albumName exactly, so the root bucket is reached by passing the sentinel value;
     * 'zzzRoot' appears only in aggregate output.
     */
    @Query("SELECT * FROM offline_cache WHERE albumName = :folder")
    fun byFolder(folder: String): List<OfflineCacheEntry>

    /**
     * Returns null when no row matches; LIMIT 1 keeps the result to a single row.
     */
    @Query("SELECT * FROM offline_cache WHERE albumName = :folder AND filename = :filename AND variant = :variant LIMIT 1")
    fun get(folder: String, filename: String, variant: String): OfflineCacheEntry?

    @Query("SELECT EXISTS(SELECT 1 FROM offline_cache WHERE albumName = :folder AND filename = :filename AND variant = :variant LIMIT 1)")
    fun exists(folder: String, filename: String, variant: String): Boolean

    /**
     * REPLACE overwrites a row that collides on the entity's primary or unique key instead of
     * failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(entry: OfflineCacheEntry)

    @Query("DELETE FROM offline_cache WHERE albumName = :folder AND filename = :filename AND variant = :variant")
    fun deleteVariant(folder: String, filename: String, variant: String)

    /**
     * Removes every variant of one file, such as its thumb and both proxies, in one statement.
     */
    @Query("DELETE FROM offline_cache WHERE albumName = :folder AND filename = :filename")
    fun deleteFile(folder: String, filename: String)

    @Query("DELETE FROM offline_cache WHERE albumName = :folder")
    fun deleteFolder(folder: String)

    @Query("DELETE FROM offline_cache")
    fun deleteAll()

    /**
     * COALESCE turns the NULL that SUM returns on an empty table into 0.
     */
    @Query("SELECT COALESCE(SUM(sizeBytes), 0) FROM offline_cache")
    fun totalBytes(): Long

    /**
     * Returns the same sum as totalBytes and emits again whenever offline_cache changes.
     */
    @Query("SELECT COALESCE(SUM(sizeBytes), 0) FROM offline_cache")
    fun totalBytesFlow(): Flow<Long>

    @Query("SELECT COUNT(*) FROM offline_cache")
    fun totalCount(): Int

    @Query("SELECT * FROM offline_cache")
    fun all(): List<OfflineCacheEntry>

    /**
     * The root sentinel is relabelled 'zzzRoot'. Counts include only viewer-thumb rows, while bytes
     * sums every variant. For example, a video with a 50 KB thumb and a 3 MB proxy adds 1 to videoCount
     * and about 3.05 MB to bytes. The largest buckets come first.
     */
    @Query(
        """
        SELECT
            CASE
                WHEN albumName = '${OfflineCacheBuckets.ROOT_SENTINEL}' THEN 'zzzRoot'
                ELSE albumName
            END AS folder,
            SUM(CASE WHEN variant = '${OfflineCacheRepository.VAR_THUMB_VIEWER}' AND mediaKind = 'photo' THEN 1 ELSE 0 END) AS photoCount,
            SUM(CASE WHEN variant = '${OfflineCacheRepository.VAR_THUMB_VIEWER}' AND mediaKind = 'video' THEN 1 ELSE 0 END) AS videoCount,
            SUM(sizeBytes) AS bytes
        FROM offline_cache
        GROUP BY folder
        ORDER BY bytes DESC
        """,
    )
    /**
     * Rows are grouped by the relabelled alias, so sentinel rows and any album literally named
     * 'zzzRoot' fall into one bucket.
     */
    fun bucketStats(): List<OfflineCacheBucketStats>

    /** Thumb counts per folder bucket (photos vs videos). */
    @Query(
        """
        SELECT
            CASE
                WHEN albumName = '${OfflineCacheBuckets.ROOT_SENTINEL}' THEN 'zzzRoot'
                ELSE albumName
            END AS folder,
            SUM(CASE WHEN variant = '${OfflineCacheRepository.VAR_THUMB_VIEWER}' AND mediaKind = 'photo' THEN 1 ELSE 0 END) AS photoThumbs,
            SUM(CASE WHEN variant = '${OfflineCacheRepository.VAR_THUMB_VIEWER}' AND mediaKind = 'video' THEN 1 ELSE 0 END) AS videoThumbs
        FROM offline_cache
        GROUP BY folder
        """,
    )
    /**
     * A bucket that holds only non-viewer variants still appears, with both counts at 0.
     */
    fun folderThumbCounts(): List<OfflineCacheFolderThumbCount>

    @Query(
        """
        SELECT
            CASE
                WHEN albumName = '${OfflineCacheBuckets.ROOT_SENTINEL}' THEN 'zzzRoot'
                ELSE albumName
            END AS folder,
            SUM(CASE WHEN variant = '${OfflineCacheRepository.VAR_THUMB_VIEWER}' AND mediaKind = 'photo' THEN 1 ELSE 0 END) AS photoThumbs,
            SUM(CASE WHEN variant = '${OfflineCacheRepository.VAR_THUMB_VIEWER}' AND mediaKind = 'video' THEN 1 ELSE 0 END) AS videoThumbs
        FROM offline_cache
        GROUP BY folder
        """,
    )
    /**
     * Runs the same query as folderThumbCounts but emits again on every offline_cache change; the
     * rows have no defined order, unlike bucketStats.
     */
    fun folderThumbCountsFlow(): Flow<List<OfflineCacheFolderThumbCount>>

    /**
     * Playable video counts per folder — videos with a proxy or tiny-proxy variant offline.
     */
    @Query(
        """
        SELECT
            CASE
                WHEN albumName = '${OfflineCacheBuckets.ROOT_SENTINEL}' THEN 'zzzRoot'
                ELSE albumName
            END AS folder,
            COUNT(DISTINCT filename) AS playableVideoCount
        FROM offline_cache
        WHERE mediaKind = 'video' AND variant IN ('${OfflineCacheRepository.VAR_VIDEO_PROXY}', '${OfflineCacheRepository.VAR_VIDEO_TINYPROXY}')
        GROUP BY folder
        """,
    )
    /**
     * DISTINCT filename counts a video with both proxies once. Videos with only a thumb
     * are excluded.
     */
    fun folderPlayableVideoCounts(): List<OfflineCacheFolderPlayableVideoCount>

    @Query(
        """
        SELECT
            CASE
                WHEN albumName = '${OfflineCacheBuckets.ROOT_SENTINEL}' THEN 'zzzRoot'
                ELSE albumName
            END AS folder,
            COUNT(DISTINCT filename) AS playableVideoCount
        FROM offline_cache
        WHERE mediaKind = 'video' AND variant IN ('${OfflineCacheRepository.VAR_VIDEO_PROXY}', '${OfflineCacheRepository.VAR_VIDEO_TINYPROXY}')
        GROUP BY folder
        """,
    )
    /**
     * Flow form of folderPlayableVideoCounts. Folders without a proxy-backed video are missing
     * from the list rather than reported as 0.
     */
    fun folderPlayableVideoCountsFlow(): Flow<List<OfflineCacheFolderPlayableVideoCount>>
}
