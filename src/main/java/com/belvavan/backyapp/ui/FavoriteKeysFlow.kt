package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.Favorite
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect call subscribes to upstream anew and passes each favorites list through
 * the wrapping collector, which turns it into (folder, filename) keys.
 */
internal class FavoriteKeysFlow(
    private val upstream: Flow<List<Favorite>>
) : Flow<Set<Pair<String, String>>> {

    override suspend fun collect(
        collector: FlowCollector<Set<Pair<String, String>>>
    ) {
        upstream.collect(
            FavoriteKeysCollector(
                collector
            )
        )
    }

}
