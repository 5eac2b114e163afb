/*
 * One queued folder operation. op holds one of the OP_ codes, and which optional fields are filled
 * depends on that code.
 */
package com.belvavan.backyapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "memory_folder_queue")
data class MemoryFolderQueueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val op: Int,
    val folderId: String,
    val parentId: String? = null,
    val albumName: String? = null,
    val title: String? = null,
    val createdAt: Long,
) {
    companion object {
        const val OP_CREATE = 0
        const val OP_ADD = 1
        const val OP_REMOVE = 2
        const val OP_RENAME = 3
        const val OP_DELETE_FOLDER = 4
        const val OP_SET_PARENT = 5
    }
}
