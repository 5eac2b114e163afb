package com.belvavan.backyapp.ui.screens

import kotlinx.coroutines.flow.FlowCollector

/** Page pager listener: forwards page index to callback. */
internal class PageChangeCollector(
    private val onAlbumsPageChanged: (Int) -> Unit
) : FlowCollector<Int> {
    /**
     * Runs the callback inline, so a slow callback delays later page emissions.
     */
    override suspend fun emit(value: Int) {
        onAlbumsPageChanged(value)
    }
}
