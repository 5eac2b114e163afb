/*
 * Adapts a plain load-more callback into a suspend block over a CoroutineScope, ignoring the
 * scope.
 */
package com.belvavan.backyapp.ui.screens

import kotlinx.coroutines.CoroutineScope

private class LoadMoreAction(
    private val onLoadMore: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onLoadMore()
    }
}
