/*
 * Scores link quality from the last 12 health probes, the connection phase, WebRTC stats on a
 * peer-to-peer link, and relay throughput. The score starts at 100, each weak signal subtracts a
 * fixed penalty, and high throughput adds 5. The total maps to Good, Fair or Poor, and the same
 * statistics fill the returned info with a readable reason.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.remote.WebRtcQualitySnapshot
import kotlin.math.abs

internal fun buildConnectionQualityInfo(
    connectionUiPhase: ConnectionUiPhase,
    probeHistory: List<GalleryViewModel.ProbeSample>,
    relayLinkSpeed: RelayLinkSpeed,
    webRtcQualitySnapshot: WebRtcQualitySnapshot,
): ConnectionQualityInfo {
    // Only the newest 12 samples count, so older failures stop affecting the score; with fewer
    // samples, every one is used.
    val recent = probeHistory.takeLast(12)
    val timeouts = recent.count { it.timedOut }
    // This is an integer percentage rounded down: 11 ok out of 12 gives 1100 / 12 = 91, which
    // falls in the under-95 band for a 10-point penalty.
    val successPct =
        if (recent.isNotEmpty()) recent.count { it.ok } * 100 / recent.size else null
    val successfulRtts = recent.filter { it.ok }.map { it.rttMs }
    val avgRtt =
        if (successfulRtts.isNotEmpty()) successfulRtts.average().toLong() else null
    val jitter =
        if (successfulRtts.size >= 2) {
            // This is the mean absolute change between consecutive successful RTTs; for example,
            // 100, 300 and 200 ms give (200 + 100) / 2 = 150 ms, which costs 8 points.
            successfulRtts.zipWithNext().map { abs(it.first - it.second) }.average().toLong()
        } else {
            null
        }
    // Penalties stack and the score is not clamped, so it can drop below zero or reach 105.
    var score = 100
    if (connectionUiPhase == ConnectionUiPhase.Offline) {
        score -= 60
    }
    if (connectionUiPhase == ConnectionUiPhase.SearchingLan || connectionUiPhase == ConnectionUiPhase.SearchingRemote) {
        score -= 30
    }
    if (successPct == null) {
        score -= 15
    } else {
        when {
            successPct < 70 -> score -= 45
            successPct < 85 -> score -= 25
            successPct < 95 -> score -= 10
        }
    }
    // On a P2P link the WebRTC RTT takes priority; when it is null, or on any other phase, the
    // probe average is used.
    val effectiveRtt =
        (if (connectionUiPhase == ConnectionUiPhase.ConnectedP2p) webRtcQualitySnapshot.rttMs else null)
            ?: avgRtt
    when {
        effectiveRtt == null -> {
            score -= 8
        }

        effectiveRtt > 1000 -> {
            score -= 35
        }

        effectiveRtt > 500 -> {
            score -= 20
        }

        effectiveRtt > 250 -> {
            score -= 10
        }
    }
    jitter?.let { j ->
        when {
            j > 350 -> {
                score -= 25
            }

            j > 180 -> {
                score -= 15
            }

            j > 90 -> {
                score -= 8
            }
        }
    }
    when {
        timeouts >= 3 -> {
            score -= 30
        }

        timeouts >= 1 -> {
            score -= 12
        }
    }

    if (connectionUiPhase == ConnectionUiPhase.ConnectedP2p) {
        val loss = webRtcQualitySnapshot.lossPct
        when {
            loss == null -> {
                score -= 6
            }

            loss >= 15 -> {
                score -= 30
            }

            loss >= 8 -> {
                score -= 18
            }

            loss >= 3 -> {
                score -= 8
            }
        }
    }
    // A combined up and down rate above 225,280 is the only thing that adds points.
    val totalBps = relayLinkSpeed.upBps + relayLinkSpeed.downBps
    if (totalBps > 220 * 1024L) {
        score += 5
    }
    // For example, Offline with no samples and no RTT gives 100 - 60 - 15 - 8 = 17, so the level
    // is Poor.
    val level =
        when {
            score >= 72 -> ConnectionQualityLevel.Good
            score >= 45 -> ConnectionQualityLevel.Fair
            else -> ConnectionQualityLevel.Poor
        }
    // Values that are null are left out of the reason text; the timeout count and sample count
    // always appear.
    val why = buildString {
        append("Decision uses rolling health probes + transport state.")
        successPct?.let { append(" Success $it%.") }
        effectiveRtt?.let { append(" Avg RTT ${it}ms.") }
        jitter?.let { append(" Jitter ${it}ms.") }
        if (connectionUiPhase == ConnectionUiPhase.ConnectedP2p && webRtcQualitySnapshot.lossPct != null) {
            append(" Loss ${webRtcQualitySnapshot.lossPct}%.")
        }
        append(" Timeouts $timeouts/${recent.size}.")
        append(" Throughput ${relayLinkSpeed.upBps / 1024}k up / ${relayLinkSpeed.downBps / 1024}k down.")
        append(" Path ${connectionUiPhase.name}.")
    }
    return ConnectionQualityInfo(
        level = level,
        avgRttMs = effectiveRtt,
        jitterMs = jitter,
        successRatePct = successPct,
        timeoutCount = timeouts,
        sampleCount = recent.size,
        throughputUpBps = relayLinkSpeed.upBps,
        throughputDownBps = relayLinkSpeed.downBps,
        reason = why,
    )
}
