/*
 * Turns an item-to-key function into an index-to-key function by looking up each index in the
 * stored list.
 */
package com.belvavan.backyapp.ui.screens

// Key provider for grid items: (Int) -> Any
class NullableGridItemKeyLookup(key: Function1<Any?, Any>, items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
    private val key: Function1<Any?, Any>
    private val items: List<Any?>
    init {
        this.key = key
        this.items = items
    }
}
