/*
 * Turns an item-based content-type function into the grid's index-based form by reading each index
 * from the stored list.
 */
package com.belvavan.backyapp.ui.screens

// Content type provider for grid items: (Int) -> Any?
class NullableGridItemContentTypeLookup(contentType: Function1<Any?, Any?>, items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Null entries are passed through, so the function must accept null.
        return contentType.invoke(items[index])
    }
    private val contentType: Function1<Any?, Any?>
    private val items: List<Any?>
    init {
        this.contentType = contentType
        this.items = items
    }
}
