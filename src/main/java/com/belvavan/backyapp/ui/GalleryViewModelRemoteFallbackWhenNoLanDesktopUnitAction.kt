package com.belvavan.backyapp.ui

// No-op handler.
internal suspend fun remoteFallbackWhenNoLanDesktopUnitAction(unit: Unit) {
}
