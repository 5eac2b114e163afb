/*
 * Turns a grid index into the item's key via the supplied key function.
 */
package com.belvavan.backyapp.ui.screens

class GridItemKeyLookup(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key.invoke(items.get(index))
}
