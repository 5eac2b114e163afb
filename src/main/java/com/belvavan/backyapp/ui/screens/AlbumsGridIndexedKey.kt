package com.belvavan.backyapp.ui.screens

/**
 * Passes both the index and the item at that index to key.
 */
private class AlbumsGridIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
