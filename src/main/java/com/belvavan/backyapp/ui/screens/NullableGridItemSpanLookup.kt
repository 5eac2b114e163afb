/*
 * Adapts an item-based span function to the grid's index-based span callback. Each call fetches
 * the entry at the index from the stored list and forwards it, together with the span scope, to
 * the wrapped function.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Span provider for grid items: (LazyGridItemSpanScope, Int) -> GridItemSpan
class NullableGridItemSpanLookup(span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>, items: List<Any?>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * Indexes outside the stored list throw IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Entries may be null, so the wrapped function must return a span for a null item too.
        return span.invoke(scope, items[index])
    }
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>
    private val items: List<Any?>
    init {
        this.span = span
        this.items = items
    }
}
