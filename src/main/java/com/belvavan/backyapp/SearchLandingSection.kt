/*
 * Builds the search landing screen from Compose state holders the caller passes in, and chooses
 * between global and local face clusters by reading searchGlobal. Search-term and recent-search
 * taps store the query in the view model and then run the search. Tapping a face cluster opens
 * global face media at once in global mode. In local mode it asks for that cluster's media in the
 * return album and selects a search album only after the callback reports success. The "more
 * faces" action sets one of two flags that the caller reads.
 */
package com.belvavan.backyapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.belvavan.backyapp.data.Album
import com.belvavan.backyapp.data.FaceCluster
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.components.SearchLandingContent

/** Search landing content: query entry, video filter and face cluster shortcuts. */
internal class SearchLandingSection(
    private val viewModel: GalleryViewModel,
    private val searchGlobal: State<Boolean>,
    private val showGlobalUniqueFaces: MutableState<Boolean>,
    private val globalFaceClusters: State<List<FaceCluster>>,
    private val faceClusters: State<List<FaceCluster>>,
    private val globalFaceClustersLoading: State<Boolean>,
    private val faceClustersLoading: State<Boolean>,
    private val albumName: MutableState<String>,
    private val searchReturnToGlobalFaces: MutableState<Boolean>,
    private val searchReturnAlbum: MutableState<Album?>,
    private val selectedAlbum: MutableState<Album?>,
    private val showUniqueFaces: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Local copies of the state holders are what the remembered lambdas capture; they read
        // .value when tapped, so they see current state rather than values from composition time.
        val viewModel = this.viewModel
        val searchGlobal = this.searchGlobal
        val albumName = this.albumName
        val searchReturnToGlobalFaces = this.searchReturnToGlobalFaces
        val searchReturnAlbum = this.searchReturnAlbum
        val selectedAlbum = this.selectedAlbum
        val showGlobalUniqueFaces = this.showGlobalUniqueFaces
        val showUniqueFaces = this.showUniqueFaces
        val globalFaceClusters = this.globalFaceClusters
        val faceClusters = this.faceClusters
        val globalFaceClustersLoading = this.globalFaceClustersLoading
        val faceClustersLoading = this.faceClustersLoading
        // Keyed only on viewModel, so recomposition reuses the same lambda; the query is set
        // before the search runs on it.
        val onQuerySearch = remember(viewModel) {
            { query: String ->
                viewModel.onSearchQueryChange(query)
                viewModel.runSearch(query)
            }
        }
        val onVideosFilterTap = remember(viewModel) { { viewModel.filterSearchVideos() } }
        // Placeholders appear only in global mode with an empty global list; an empty local list
        // shows none.
        SearchLandingContent(
            onSearchTermClick = onQuerySearch,
            onRecentSearchClick = onQuerySearch,
            onLocalVideosClick = onVideosFilterTap,
            faceClusters = if (searchGlobal.value) globalFaceClusters.value else faceClusters.value,
            isFacesLoading =
                if (searchGlobal.value) globalFaceClustersLoading.value else faceClustersLoading.value,
            showFacePlaceholders = searchGlobal.value && globalFaceClusters.value.isEmpty(),
            onFaceClusterClick = remember(searchGlobal, viewModel) {
                { cluster: FaceCluster ->
                    onClusterSelected(
                        viewModel,
                        searchGlobal,
                        albumName,
                        searchReturnToGlobalFaces,
                        searchReturnAlbum,
                        selectedAlbum,
                        cluster
                    )
                }
            },
            onMoreFacesClick = remember(searchGlobal, showGlobalUniqueFaces) {
                {
                    // searchGlobal is read at tap time, so the flag set matches the mode in force
                    // when the user taps.
                    if (searchGlobal.value) showGlobalUniqueFaces.value = true else showUniqueFaces.value = true
                }
            },
        )
    }

    /**
     * Works only on the holders passed in, which are the ones the click lambda captured.
     */
    private fun onClusterSelected(
        model: GalleryViewModel,
        searchGlobal: State<Boolean>,
        albumName: MutableState<String>,
        searchReturnToGlobalFaces: MutableState<Boolean>,
        searchReturnAlbum: MutableState<Album?>,
        selectedAlbum: MutableState<Album?>,
        cluster: FaceCluster
    ) {
        // Global mode sets the title right away without waiting for any result from the view
        // model.
        if (searchGlobal.value) {
            model.showGlobalFaceMedia(cluster.clusterId)
            albumName.value = "Global person"
            searchReturnToGlobalFaces.value = false
        } else {
            // Local mode does nothing when no return album is recorded.
            val returnAlbum = searchReturnAlbum.value
            if (returnAlbum != null) {
                // The album id "camera" is sent as "default"; every other id is passed unchanged.
                model.showLocalFaceMedia(if (returnAlbum.id == "camera") "default" else returnAlbum.id, cluster.clusterId) { success ->
                    if (success) {
                        // Runs only when the callback reports success, then selects a "search"
                        // album sized by the cluster count.
                        selectedAlbum.value = Album("search", "", null, cluster.count, 0, 0)
                        // If the callback reports failure, neither the selection nor the title
                        // changes.
                        albumName.value = "Person"
                    }
                }
            }
        }
    }
}
