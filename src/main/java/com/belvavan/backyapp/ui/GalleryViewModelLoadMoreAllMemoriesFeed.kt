/*
 * Loads the next all-memories page by calling appendNextAllMemoriesFeedPage.
 */
package com.belvavan.backyapp.ui

internal suspend fun GalleryViewModel.loadMoreAllMemoriesFeed() {
    appendNextAllMemoriesFeedPage()
}
