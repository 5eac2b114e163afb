/*
 * Builds one MemorySemanticFolder per stored folder, in input order, and attaches the album names
 * linked to that folder by id.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderAlbumEntity
import com.belvavan.backyapp.data.MemoryFolderEntity

internal fun buildMemorySemanticFolders(
    folders: List<MemoryFolderEntity>,
    folderAlbums: List<MemoryFolderAlbumEntity>
): List<MemorySemanticFolder> {
    val albumsByFolder = folderAlbums.groupBy { it.folderId }
    return folders.map { f ->
        MemorySemanticFolder(
            id = f.id,
            title = f.title,
            parentId = f.parentId,
            createdBy = f.createdBy,
            albumIds = albumsByFolder[f.id].orEmpty().map { it.albumName }
        )
    }
}
