/*
 * Cold flow: each collect subscribes to upstream afresh and wraps the downstream collector so
 * every backed-up media list arrives as an id-to-filename map.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.BackedUpMedia
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BackedUpFileMapFlow(
    private val upstream: Flow<List<BackedUpMedia>>
) : Flow<Map<Long, String>> {

    override suspend fun collect(
        collector: FlowCollector<Map<Long, String>>
    ) {
        upstream.collect(
            BackedUpFileMapCollector(
                collector
            )
        )
    }

}
