/*
 * Passes media cache calls straight to FolderMediaDao. It adds two folder-level cleanups that read
 * the distinct folder names and then delete each chosen folder.
 */
package com.belvavan.backyapp.data

class FolderMediaRepository(private val dao: FolderMediaDao) {

    suspend fun insertAll(items: List<FolderMediaItem>) = dao.insertAll(items)

    suspend fun deleteByFolder(folder: String) = dao.deleteByFolder(folder)

    suspend fun getPage(folder: String, limit: Int, offset: Int): List<FolderMediaItem> =
        dao.getPage(folder, limit, offset)

    suspend fun getCount(folder: String): Int = dao.getCount(folder)

    suspend fun getFirstItem(folder: String): FolderMediaItem? = dao.getFirstItem(folder)

    suspend fun getFolderNames(): List<String> = dao.getFolderNames()

    suspend fun getGlobalPage(limit: Int, offset: Int): List<FolderMediaItem> =
        dao.getGlobalPage(limit, offset)

    suspend fun getGlobalCount(): Int = dao.getGlobalCount()

    /**
     * Removes every cached folder not named in validFolderNames; an empty set clears the whole
     * cache.
     */
    suspend fun deleteFoldersNotIn(validFolderNames: Set<String>) {
        val cachedFolders = dao.getFolderNames()
        for (folder in cachedFolders) {
            if (folder !in validFolderNames) {
                dao.deleteByFolder(folder)
            }
        }
    }

    /**
     * Each folder is removed by its own delete query.
     */
    suspend fun deleteAll() {
        val cachedFolders = dao.getFolderNames()
        for (folder in cachedFolders) {
            dao.deleteByFolder(folder)
        }
    }
}
