/*
 * Suspends, polling every 400 ms, until BackyHttp has a relay session or the scope stops being
 * active.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.remote.BackyHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun waitForRelaySession(scope: CoroutineScope) {
    while (scope.isActive && BackyHttp.relaySession == null) {
        delay(400)
    }
}
