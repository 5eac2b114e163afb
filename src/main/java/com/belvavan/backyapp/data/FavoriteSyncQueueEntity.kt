/*
 * A queued favorite change for one file, with a Room-generated id; the companion defines op code 0
 * for add and 1 for remove.
 */
package com.belvavan.backyapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorite_sync_queue")
data class FavoriteSyncQueueEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val op: Int,
    val folder: String,
    val filename: String,
    val createdAt: Long
) {
    companion object {
        const val OP_ADD = 0
        const val OP_REMOVE = 1
    }
}
