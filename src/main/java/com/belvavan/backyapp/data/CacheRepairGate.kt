/*
 * Coordinates cache writes per folder/filename pair with repairs of that entry. Writers register a
 * Ticket holding the current generation and a cancel callback, then publish under the key's Mutex
 * only if that generation is still current and no repair runs. beginRepair bumps the generation,
 * refuses new tickets and calls every active cancel; endRepair bumps it again, so tickets from
 * before the repair stay stale.
 */
package com.belvavan.backyapp.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CacheRepairGate {
    private data class Key(val folder: String, val filename: String)

    class State {
        var generation = 0L
        var repairing = false
        val publication = Mutex()
        val active = linkedSetOf<Ticket>()
    }

    class Ticket(
        val state: State,
        val generation: Long,
        val cancel: () -> Unit,
    )

    class Repair(
        val state: State,
        val generation: Long,
    )

    private val states = ConcurrentHashMap<Key, State>()

    fun isRepairing(folder: String, filename: String): Boolean {
        val state = states[Key(folder, filename)] ?: return false
        return synchronized(state) { state.repairing }
    }

    fun register(
        folder: String,
        filename: String,
        cancel: () -> Unit,
    ): Ticket? {
        val state = states.computeIfAbsent(Key(folder, filename)) { State() }
        return synchronized(state) {
            if (state.repairing) {
                null
            } else {
                // The generation is captured here, so any later repair leaves this ticket unable
                // to publish, even after that repair ends.
                Ticket(state, state.generation, cancel).also(state.active::add)
            }
        }
    }

    fun unregister(ticket: Ticket) {
        synchronized(ticket.state) {
            ticket.state.active.remove(ticket)
        }
    }

    fun current(ticket: Ticket): Boolean = synchronized(ticket.state) {
        !ticket.state.repairing && ticket.state.generation == ticket.generation
    }

    suspend fun publish(
        ticket: Ticket,
        write: suspend () -> Unit,
    ): Boolean {
        // Holding the Mutex across the check and the write means a repair cannot start between
        // them, so a write that passed the check finishes before beginRepair returns.
        ticket.state.publication.withLock {
            if (!current(ticket)) return false
            write()
            return true
        }
    }

    suspend fun beginRepair(
        folder: String,
        filename: String,
    ): Repair {
        val state = states.computeIfAbsent(Key(folder, filename)) { State() }
        return state.publication.withLock {
            val cancellations: List<() -> Unit>
            val repair = synchronized(state) {
                state.generation += 1
                state.repairing = true
                cancellations = state.active.map(Ticket::cancel)
                Repair(state, state.generation)
            }
            // Callbacks run outside the synchronized block, and one that throws does not stop the
            // rest.
            cancellations.forEach { runCatching(it) }
            repair
        }
    }

    suspend fun endRepair(repair: Repair) {
        repair.state.publication.withLock {
            synchronized(repair.state) {
                // Only the latest repair clears the flag; if another beginRepair ran meanwhile,
                // the generations differ and this call changes nothing.
                if (repair.state.generation == repair.generation) {
                    repair.state.generation += 1
                    repair.state.repairing = false
                }
            }
        }
    }
}
