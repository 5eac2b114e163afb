/*
 * Cold flow of the cover image: each collect re-subscribes to the gallery list upstream, emitting
 * one nullable URI string per list.
 */
package com.belvavan.backyapp.ui

import com.belvavan.backyapp.data.GalleryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CoverUriFlow(
    private val upstream: Flow<List<GalleryItem>>
) : Flow<String?> {

    override suspend fun collect(
        collector: FlowCollector<String?>
    ) {
        upstream.collect(
            CoverUriCollector(
                collector
            )
        )
    }

}
