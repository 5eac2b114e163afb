package com.belvavan.backyapp.ui.screens

/**
 * Looks up the content type at index p1; a null from contentType is returned unchanged.
 */
private class AlbumsGridContentTypeB(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
