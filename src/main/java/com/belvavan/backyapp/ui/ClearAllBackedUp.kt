/*
 * Deletes all stored backed-up records on the view model's scope, then empties the session set,
 * item list and fetched pages.
 */
package com.belvavan.backyapp.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlin.collections.emptyList
import kotlin.collections.emptySet

fun GalleryViewModel.clearAllBackedUp() {
    viewModelScope.launch {
        backedUpRepository.deleteAll()
        _backedUpThisSession.value = emptySet()
        _backedUpItems.value = emptyList()
        _serverFetchedPages.value = listOf()
    }
}
