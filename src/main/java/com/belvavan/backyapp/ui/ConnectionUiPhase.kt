/*
 * Names the UI's connection states: searching, three kinds of connected, syncing and offline.
 */
package com.belvavan.backyapp.ui

enum class ConnectionUiPhase {
    SearchingLan,
    SearchingRemote,
    ConnectedLan,
    ConnectedP2p,
    ConnectedRemote,
    Syncing,
    Offline
}
