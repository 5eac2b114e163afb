package com.belvavan.backyapp.ui.screens

/**
 * Looks up the content type for the item at grid index p1.
 */
private class AlbumsGridContentTypeA(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
