package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.data.GalleryItem

/**
 * Identity of a viewer page's item. A local item is its MediaStore id; a remote item is its
 * folder ("default" when it has none) and filename, so the same backed-up file keeps its key
 * when the list is rebuilt with new ids.
 */
internal fun viewerPageContentKey(item: GalleryItem): Any = when (item) {
    is GalleryItem.Local -> "local:${item.id}"
    is GalleryItem.Remote -> "remote:${item.folder ?: "default"}/${item.filename}"
}
