package com.belvavan.backyapp.ui.screens

/**
 * Looks up the content type for the item at grid index [index]; a null from contentType is
 * returned unchanged.
 */
private class AlbumsGridContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
