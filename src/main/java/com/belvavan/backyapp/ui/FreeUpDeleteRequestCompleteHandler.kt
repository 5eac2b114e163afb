package com.belvavan.backyapp.ui

import kotlinx.coroutines.CoroutineScope

/** Reloads media after a free-up delete request completes. */
class FreeUpDeleteRequestCompleteHandler(
    private val model: GalleryViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Every completion triggers a full reload, with no check of the outcome.
        model.loadMedia()
    }
}
