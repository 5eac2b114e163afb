package com.belvavan.backyapp.ui

// Publishes the backed-up media IDs into the backed-up IDs StateFlow.
internal suspend fun updateBackedUpIds(model: GalleryViewModel, set: Set<Long>) {
    // Replaces the whole set; assigning an equal set triggers no new StateFlow emission.
    model._backedUpIds.value = set
}
