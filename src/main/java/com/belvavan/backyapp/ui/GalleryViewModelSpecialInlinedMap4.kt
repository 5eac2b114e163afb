package com.belvavan.backyapp.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: every collect call subscribes to upstream anew and passes each set through the
 * wrapping collector.
 */
internal class GalleryViewModelSpecialInlinedMap4(
    private val upstream: Flow<Set<Long>>
) : Flow<Set<Pair<String, String>>> {

    override suspend fun collect(
        collector: FlowCollector<Set<Pair<String, String>>>
    ) {
        upstream.collect(
            GalleryViewModelSpecialInlinedMap4Collector(
                collector
            )
        )
    }

}
