/*
 * Groups the three LAN and pairing booleans into one Triple in argument order.
 */
package com.belvavan.backyapp.ui

internal fun connectionUiPhaseFlags(
    lanSearching: Boolean,
    hasLan: Boolean,
    remotePaired: Boolean,
) = Triple(lanSearching, hasLan, remotePaired)
