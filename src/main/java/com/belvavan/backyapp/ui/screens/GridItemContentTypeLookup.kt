/*
 * Turns a grid index into a content type by passing items[index] to the supplied function.
 */
package com.belvavan.backyapp.ui.screens

class GridItemContentTypeLookup(
    private val contentType: (key: Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType.invoke(items.get(index))
}
