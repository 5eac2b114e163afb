/*
 * Maps each incoming backed-up media list to a media-id-to-filename map and emits it downstream.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.BackedUpMedia
import kotlinx.coroutines.flow.FlowCollector

internal class BackedUpFileMapCollector(
    private val collector: FlowCollector<Map<Long, String>>
) : FlowCollector<List<BackedUpMedia>> {

    override suspend fun emit(
        value: List<BackedUpMedia>
    ) {
        collector.emit(
            value
                .associate {
                    // When two items share a media id, the later item's filename wins.
                    it.mediaId to it.filename
                }
        )
    }

}
