package com.belvavan.backyapp.ui

/** UI model for a virtual folder grouping albums beneath it. */
data class MemorySemanticFolder(
    val id: String,
    val title: String,
    val parentId: String?,
    val createdBy: String,
    val albumIds: List<String>,
)
