/*
 * Draws a rounded search box that edits a shared query string, with a grey hint while the query is
 * blank and a close button. The caller supplies the focus requester used to focus the field, along
 * with the query and active states. Closing empties the query and sets active to false, so the
 * caller sees both changes through the states it passed in.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

/** Hint colour of the search field in the top bar. */
internal val TopBarSearchHint = Color(0xFF9E9E9E)

@Composable
fun MemoriesSearchField(
    requester: FocusRequester,
    query: MutableState<String>,
    active: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth(0.75f)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF2A2A2A))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A bare text field is used, so the hint, colours and cursor all come from the decoration
        // box, text style and brush below. With singleLine set, the text stays on one line.
        BasicTextField(
            value = query.value,
            onValueChange = { query.value = it },
            textStyle = MaterialTheme.typography.labelMedium.copy(color = Color.White),
            cursorBrush = SolidColor(Color.White),
            singleLine = true,
            modifier = Modifier
                .weight(1f)
                .focusRequester(requester)
                .padding(vertical = 2.dp),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // Because isBlank is checked, a query of only spaces still shows the hint. The
                    // hint is drawn first, so the inner text field sits over it in the same box.
                    if (query.value.isBlank()) {
                        Text(
                            text = "Search",
                            style = MaterialTheme.typography.labelMedium,
                            color = TopBarSearchHint,
                        )
                    }
                    // The inner field must be invoked exactly once inside the decoration box, or
                    // no editable text appears.
                    innerTextField()
                }
            },
        )
        // The query is emptied before search is deactivated, so a reopened field starts empty.
        IconButton(
            onClick = {
                query.value = ""
                active.value = false
            },
            modifier = Modifier.size(20.dp),
        ) {
            // The icon fills the whole 20 dp button.
            Icon(
                imageVector = Icons.Rounded.Close,
                contentDescription = "Close search",
                tint = Color.White,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}
