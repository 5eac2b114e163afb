/*
 * Chooses between two search controls and wires each control's events to view-model calls. The
 * face filter strip is shown when a global search has face filters selected, and the text search
 * bar is shown otherwise.
 */
package com.belvavan.backyapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belvavan.backyapp.data.FaceCluster
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.components.VectorSearchBar

@Composable
internal fun SearchBarContent(
  viewModel: GalleryViewModel,
  searchQuery: State<String>,
  searchGlobal: State<Boolean>,
  globalFaceFilterIds: State<List<Long>>,
  globalFaceClusters: State<List<FaceCluster>>,
  globalFaceOnlyThem: State<Boolean>,
  searchLoading: State<Boolean>,
  searchError: State<String?>,
  suppressSearchKeyboardOnReturn: MutableState<Boolean>
) {
  // Both conditions are needed, so an empty filter list falls back to the text bar even in global
  // mode.
  val useGlobalFaceMode =
    searchGlobal.value && globalFaceFilterIds.value.isNotEmpty()
  if (useGlobalFaceMode) {
    GlobalFaceFilterStrip(
      faces = globalFaceClusters.value,
      selectedIds = globalFaceFilterIds.value,
      onlyThem = globalFaceOnlyThem.value,
      onOnlyThemChange = { viewModel.setGlobalFaceOnlyThem(it) },
      onAddFace = { viewModel.addGlobalFaceFilter(it) },
      onRemoveFace = { viewModel.removeGlobalFaceFilter(it) }
    )
  } else {
    // onSearch reads the query state when it is invoked. Clear empties the query and runs an empty
    // search. Autofocus is skipped while the flag set on returning from the viewer in search is
    // true.
    VectorSearchBar(
      query = searchQuery.value,
      isLoading = searchLoading.value,
      error = searchError.value,
      onQueryChange = { viewModel.onSearchQueryChange(it) },
      onSearch = { viewModel.runSearch(searchQuery.value) },
      onClear = {
        viewModel.onSearchQueryChange("")
        viewModel.runSearch("")
      },
      autofocusOnEnter = !suppressSearchKeyboardOnReturn.value
    )
  }
}
