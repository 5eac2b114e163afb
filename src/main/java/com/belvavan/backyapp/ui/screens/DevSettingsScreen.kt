/*
 * Shows a read-only developer screen that reports the app's current network concurrency limits and
 * its background idle cutoff, each read from BackyHttp or GalleryViewModel when the screen
 * composes. The screen cannot change these values; it only shows them and names the constants that
 * set them. Outside dev builds it draws nothing and calls onBackClick once to leave.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.belvavan.backyapp.BuildConfig
import com.belvavan.backyapp.remote.BackyHttp
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.theme.GalleryBackground

/**
 * onBackClick is used both for the back button and for the automatic exit in non-dev builds, so
 * the caller's navigation must handle both.
 */
@Composable
fun DevSettingsScreen(
    onBackClick: () -> Unit
) {
    // Outside dev builds this screen is not available: leave immediately.
    if (!BuildConfig.IS_DEV) {
        // Wrapping the call in LaunchedEffect keyed on Unit runs it once when the screen enters
        // composition rather than on every recomposition, and keeps the navigation side effect out
        // of the composition pass itself.
        LaunchedEffect(Unit) { onBackClick() }
        // Returning here skips the whole layout below, so a non-dev build shows a blank frame
        // until navigation takes effect.
        return
    }
    // The outer column fills the screen and paints the gallery background behind both the header
    // and the body.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxSize()
            .background(GalleryBackground)
    ) {
        // The header row holds the back arrow and the title, both white against the dark
        // background.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The same callback as the automatic exit, so pressing back here behaves like leaving
            // a non-dev build.
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
            }
            Text(
                text = "Dev settings",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // The body repeats one pattern per section: a white title, a gray explanation, a
        // light-gray current value and a gray note naming where the value is set. The 24 dp top
        // padding separates sections, and 8 dp or 16 dp spaces items inside a section.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            Text(
                text = "Remote relay",
                color = Color.White,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = "Max concurrent tunneled HTTP round-trips (relay host only). LAN is not capped here.",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
            // The limit is read when this Text composes; the screen holds no state of its own that
            // would redraw it if the value changed.
            Text(
                text = "Current limit: ${BackyHttp.relayMaxConcurrent}",
                color = Color.LightGray,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 16.dp)
            )
            Text(
                text = "Set in code: BackyHttp.DEFAULT_RELAY_MAX_CONCURRENT",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
            // The second section describes the shared OkHttp client's dispatcher, whose two limits
            // are shown separately below.
            Text(
                text = "OkHttp dispatcher (shared client)",
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 24.dp)
            )
            Text(
                text = "Max concurrent HTTP calls for BackyHttp.client (Coil, backup API, caches, etc.). Per-host limits parallel requests to the same server hostname (e.g. desktop or tunnel).",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
            // Overall cap on parallel calls for the shared client, as reported by BackyHttp.
            Text(
                text = "maxRequests: ${BackyHttp.httpDispatcherMaxRequests}",
                color = Color.LightGray,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 16.dp)
            )
            // Per-hostname cap, so parallel requests to one server stay at or below this even when
            // the overall cap allows more.
            Text(
                text = "maxRequestsPerHost: ${BackyHttp.httpDispatcherMaxRequestsPerHost}",
                color = Color.LightGray,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 8.dp)
            )
            Text(
                text = "Set in code: BackyHttp.HTTP_DISPATCHER_MAX_REQUESTS, BackyHttp.HTTP_DISPATCHER_MAX_REQUESTS_PER_HOST",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
            Text(
                text = "Background idle cutoff",
                color = Color.White,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 24.dp)
            )
            Text(
                text = "After this long idle in background with no active backup, all remote connections are cut and the app goes quiet. On next foreground a full reconnect runs (~3 s for relay/LAN).",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
            // The value is shown exactly as GalleryViewModel.backgroundIdleCutoffMinutes returns
            // it, followed by the text "min".
            Text(
                text = "Cutoff: ${GalleryViewModel.backgroundIdleCutoffMinutes} min",
                color = Color.LightGray,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 16.dp)
            )
            Text(
                text = "Set in code: GalleryViewModel.BACKGROUND_IDLE_CUTOFF_MS",
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
