/*
 * Cold flow exposing a connected flag: each collect re-subscribes to the phase upstream through a
 * ConnectedFlagCollector.
 */
package com.belvavan.backyapp.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedFlagFlow(
    private val upstream: Flow<ConnectionUiPhase>
) : Flow<Boolean> {

    override suspend fun collect(
        collector: FlowCollector<Boolean>
    ) {
        upstream.collect(
            ConnectedFlagCollector(
                collector
            )
        )
    }

}
