/*
 * Forwards each list of favorites downstream as a set of folder and filename pairs.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.Favorite
import kotlinx.coroutines.flow.FlowCollector

class FavoriteKeysCollector(
    private val collector: FlowCollector<Set<Pair<String, String>>>,
) : FlowCollector<List<Favorite>> {

    override suspend fun emit(value: List<Favorite>) {
        // Duplicate pairs collapse, and an empty list emits an empty set.
        collector.emit(
            value.map { it.folder to it.filename }.toSet(),
        )
    }
}
