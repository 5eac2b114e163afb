package com.belvavan.backyapp.ui.screens

/**
 * Returns the key for the item at index p1; the key is never null.
 */
private class AlbumsGridKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
