package com.belvavan.backyapp.ui

import com.belvavan.backyapp.discovery.DiscoveredServer

/** Maps a `(pending, total)` progress pair to a (desktop, total, backed-up) triple. */
internal fun backupProgressOf(
    desktop: DiscoveredServer?,
    progress: Pair<Int, Int>,
): Triple<DiscoveredServer?, Int, Int> =
    Triple(desktop, progress.second, progress.second - progress.first)
