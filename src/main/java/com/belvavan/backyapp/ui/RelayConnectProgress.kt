package com.belvavan.backyapp.ui

import com.belvavan.backyapp.remote.BackyHttp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Advances the relay progress bar until a relay session exists or [scope] is no longer active.
 * [relayProgress] is shared with the caller, so it keeps the last emitted value.
 */
internal suspend fun GalleryViewModel.runRelayConnectProgress(scope: CoroutineScope, relayProgress: Ref.FloatRef) {
    while (scope.isActive && BackyHttp.relaySession == null) {
        delay(280L)
        // Steps of 0.012 per 280 ms cap at 0.68; counting resumes from the caller's value, and
        // anything above 0.68 drops to it.
        relayProgress.element = (relayProgress.element + 0.012f).coerceAtMost(0.68f)
        emitForegroundResumeUi("Connecting to relay…", relayProgress.element)
    }
}
