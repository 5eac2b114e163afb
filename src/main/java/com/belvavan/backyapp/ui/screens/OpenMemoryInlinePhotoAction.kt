/*
 * Callback that, when invoked, opens an inline photo from the entry's album and index plus the
 * folder id fixed at construction, which may be null.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.Album

internal class OpenMemoryInlinePhotoAction(
    private val onOpenMemoryInlinePhoto: (Album, Int, String?) -> Unit,
    private val entry: MemoryInlinePhoto,
    private val effectiveSelectedMemoryFolderId: String?,
) : () -> Unit {
    override fun invoke() {
        onOpenMemoryInlinePhoto(
            entry.album,
            entry.index,
            effectiveSelectedMemoryFolderId,
        )
    }
}
