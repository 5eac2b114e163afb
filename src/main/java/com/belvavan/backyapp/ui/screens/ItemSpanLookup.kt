/*
 * Adapts a per-folder span function to the index-based form that a lazy grid span callback takes.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.belvavan.backyapp.ui.MemorySemanticFolder
import kotlin.jvm.functions.Function2

private class ItemSpanLookup(
    private val span: (LazyGridItemSpanScope, MemorySemanticFolder) -> GridItemSpan,
    private val items: List<MemorySemanticFolder>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
