/*
 * Returns the key for the item at a grid index.
 */
package com.belvavan.backyapp.ui.screens

internal class RepresentativeItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
