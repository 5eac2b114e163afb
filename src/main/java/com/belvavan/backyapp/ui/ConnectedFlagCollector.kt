/*
 * Reduces each connection phase to a connected flag, emitting one Boolean per upstream phase, so
 * repeated values are not filtered.
 */
package com.belvavan.backyapp.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectedFlagCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<ConnectionUiPhase> {

    override suspend fun emit(
        value: ConnectionUiPhase
    ) {
        collector.emit(
            when (value) {

                // Syncing counts as connected; every phase not listed here maps to false.
                ConnectionUiPhase.ConnectedLan,
                ConnectionUiPhase.ConnectedRemote,
                ConnectionUiPhase.ConnectedP2p,
                ConnectionUiPhase.Syncing -> true

                else -> false
            }
        )
    }

}
