/*
 * Maps a grid index to a key by applying the key function to that folder.
 */
package com.belvavan.backyapp.ui.screens

import com.belvavan.backyapp.ui.MemorySemanticFolder
import kotlin.jvm.functions.Function1

private class ItemKeyLookup(
    private val key: (MemorySemanticFolder) -> Any?,
    private val items: List<MemorySemanticFolder>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
