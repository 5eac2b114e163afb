package com.belvavan.backyapp.data

class BackupRepository {

    data class MemoryFolder(
        val id: String,
        val title: String,
        val parentId: String?,
        val createdBy: String,
        val sortOrder: Int,
        val updatedAt: Long
    )

    /**
     * Refers to its folder only by the folderId string.
     */
    data class MemoryFolderAlbum(
        val folderId: String,
        val albumName: String,
        val addedAt: Long
    )

    data class MemoryFoldersSnapshot(
        val folders: List<MemoryFolder>,
        val items: List<MemoryFolderAlbum>
    )

    /**
     * Omitted displayName stays null, and omitted photo, video and size figures default to zero.
     */
    data class ServerFolder(
        val name: String,
        val displayName: String? = null,
        val path: String,
        val count: Int,
        val photoCount: Int = 0,
        val videoCount: Int = 0,
        val sizeBytes: Long = 0L
    )

}
