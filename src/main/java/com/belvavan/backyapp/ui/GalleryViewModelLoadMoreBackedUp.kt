package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.BackedUpMedia
import com.belvavan.backyapp.ui.GalleryViewModel.Companion.PAGE_SIZE
import com.belvavan.backyapp.ui.GalleryViewModel.Companion.ROOM_CACHE_SIZE

/** The newest backed-up items Room keeps from the first sync (GET /sync?limit=1000); pages follow them. */
internal const val ROOM_CACHE_SIZE = 1000

/** Items asked for per GET /backed_up page. */
internal const val PAGE_SIZE = 200

internal suspend fun GalleryViewModel.loadMoreBackedUp(desktopUrl: String) {
    _isLoadingMore = true
    // The offset counts ROOM_CACHE_SIZE items ahead of the server pages, e.g. 100 plus 50 fetched
    // gives 150.
    val offset = ROOM_CACHE_SIZE + _serverFetchedPages.value.size
    val result = backupRepository.fetchBackedUpPage(desktopUrl, offset, PAGE_SIZE)
    // Failure leaves the paging state unchanged, so the next call retries this offset.
    result.onSuccess { dtos ->
        if (dtos.isNotEmpty()) {
            val newItems = dtos.mapIndexed { i, dto ->
                BackedUpMedia(
                    // Items without a server id get a negative id derived from the filename
                    if (dto.id != 0L) dto.id else -(dto.filename.hashCode().toLong().let { kotlin.math.abs(it) } + i + 1),
                    dto.mediaId,
                    desktopUrl,
                    dto.filename,
                    dto.receivedAtUnix * 1000,
                    dto.originalDateAdded,
                    dto.durationMs,
                )
            }
            _serverFetchedPages.value = _serverFetchedPages.value + newItems
            // A short page means nothing more remains.
            if (dtos.size < PAGE_SIZE) _hasMoreBackedUp = false
        } else {
            _hasMoreBackedUp = false
        }
    }
    _isLoadingMore = false
}
