/*
 * Adapts an index-and-item key function to an index-only callback.
 */
package com.belvavan.backyapp.ui.screens

private class AlbumsGridIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
