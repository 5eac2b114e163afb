/*
 * Renders a stateless search field. The query text, the loading flag and the error all come from
 * the caller, and every edit, search and clear goes back through the callbacks, so the caller owns
 * the query. The only local state is a remembered focus requester, used once on first composition.
 * Pressing the keyboard's search key hides the keyboard before calling onSearch.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.screens.SearchPhotosIcon
import com.belvavan.backyapp.ui.screens.TopBarSearchHint
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * The search album's text bar: a pill with the search icon, the query, a spinner while a search
 * runs and a clear button while there is text; the last error shows under it. The keyboard's
 * search key runs [onSearch]. With [autofocusOnEnter] the field takes focus when it first shows
 * (it is off when coming back from the viewer, so the keyboard stays down).
 */
@Composable
fun VectorSearchBar(
    query: String,
    isLoading: Boolean,
    error: String?,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onClear: () -> Unit,
    autofocusOnEnter: Boolean,
) {
    // Remembered so the requester attached to the field keeps its identity across recompositions.
    val focusRequester = remember { FocusRequester() }
    // This can be null when no software keyboard controller is available, hence the safe call in
    // the search action.
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on Unit, so this runs once per entry into composition. Changing autofocusOnEnter
    // afterwards has no effect until the bar leaves and re-enters composition.
    LaunchedEffect(Unit) {
        if (autofocusOnEnter) focusRequester.requestFocus()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        // Clip comes before background, so the dark fill follows the 24 dp rounded shape. The
        // padding after them insets the contents inside the pill.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xFF2A2A2A))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SearchPhotosIcon()
            // Single line with the Search IME action, so the keyboard shows a search key that
            // triggers keyboardActions.onSearch instead of inserting a newline. weight(1f) gives
            // the field all width left between the icon and the trailing control.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
                cursorBrush = SolidColor(Color.White),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    keyboard?.hide()
                    onSearch()
                }),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint is drawn under the inner text field in the same Box only while
                        // the query is empty, so it disappears with the first typed character.
                        if (query.isEmpty()) {
                            Text(
                                text = "Search your photos",
                                style = MaterialTheme.typography.bodyLarge,
                                color = TopBarSearchHint,
                            )
                        }
                        innerTextField()
                    }
                },
            )
            // Loading takes priority over clearing, so while a search runs the clear button is
            // hidden even with text present. With neither loading nor text, the trailing slot
            // stays empty.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else if (query.isNotEmpty()) {
                // onClear is only called back, and the field empties once the caller passes an
                // empty query.
                IconButton(onClick = onClear, modifier = Modifier.size(24.dp)) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = "Clear search",
                        tint = Color.White,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
        // The error line sits outside the pill, under it in the Column, and a null error takes no
        // space.
        if (error != null) {
            Text(
                text = error,
                modifier = Modifier.padding(start = 16.dp, top = 6.dp),
                color = galleryOnSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
