/*
 * The phases of a sync; only Syncing carries a progress value.
 */
package com.belvavan.backyapp.ui

sealed class SyncState {
    data object Idle : SyncState()
    data class Syncing(val progress: Float) : SyncState()
    data object Ready : SyncState()
    data object Offline : SyncState()
}
