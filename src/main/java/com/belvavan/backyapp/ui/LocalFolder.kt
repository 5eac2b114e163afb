/*
 * Looks up one memory folder by id through the DAO, returning null when none matches.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.MemoryFolderEntity

suspend fun GalleryViewModel.localFolder(folderId: String): MemoryFolderEntity? = memoryFolderDao.getFolderById(folderId)
