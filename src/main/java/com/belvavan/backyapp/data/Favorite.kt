/*
 * One favorite per folder and filename pair, stamped when added.
 */
package com.belvavan.backyapp.data

import androidx.room.Entity

@Entity(tableName = "favorites", primaryKeys = ["folder", "filename"])
data class Favorite(
    val folder: String,
    val filename: String,
    val addedAt: Long
)
