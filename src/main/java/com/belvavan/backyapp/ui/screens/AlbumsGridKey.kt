package com.belvavan.backyapp.ui.screens

/**
 * Returns the key for the item at grid index [index]; the key is never null.
 */
private class AlbumsGridKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
