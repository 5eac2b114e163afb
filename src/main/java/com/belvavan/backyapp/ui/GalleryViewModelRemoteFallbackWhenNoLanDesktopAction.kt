package com.belvavan.backyapp.ui

// No-op action.
internal suspend fun remoteFallbackWhenNoLanDesktopAction() {
}
