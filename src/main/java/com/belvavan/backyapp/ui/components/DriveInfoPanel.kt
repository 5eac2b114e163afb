/*
 * Draws a rounded, lightly tinted card whose rows depend only on the DriveStatus passed in. It
 * keeps no state of its own, and its two buttons only call back to the caller, who changes the
 * status and with it what the card shows.
 */
package com.belvavan.backyapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.data.DriveStatus
import com.belvavan.backyapp.ui.theme.galleryOnSecondary

/**
 * Drive panel under the album-detail header, opened by the cloud icon. Connected: the account,
 * the number of thumbnails found on Drive (null while not counted yet) and a disconnect button.
 * Not connected: a sign-in button.
 */
@Composable
fun DriveInfoPanel(
    status: DriveStatus,
    thumbnailCount: Int?,
    onLoginClick: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // The first padding is an outer margin applied before the background, so the tint starts 8 dp
    // in from the edges. The second padding comes after the background and insets the text inside
    // the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Connected is matched by type, so status.email smart-casts below. NotConnected is matched
        // by equality with a single value.
        when (status) {
            is DriveStatus.Connected -> {
                Text("Google Drive connected", color = Color.White, style = MaterialTheme.typography.titleSmall)
                Text(status.email, color = galleryOnSecondary, style = MaterialTheme.typography.bodySmall)
                // A null thumbnailCount shows the counting text, while zero is a real count and
                // shows "0 thumbnails on Drive".
                Text(
                    text = if (thumbnailCount != null) "$thumbnailCount thumbnails on Drive" else "Counting thumbnails…",
                    color = galleryOnSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Disconnect only calls back. The card switches to the signed-out rows once the
                // caller passes the new status.
                TextButton(onClick = onDisconnect) { Text("Disconnect") }
            }
            DriveStatus.NotConnected -> {
                Text("Google Drive not connected", color = Color.White, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Sign in to see backed-up photos from Drive when the desktop is out of reach.",
                    color = galleryOnSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = onLoginClick) { Text("Sign in with Google") }
            }
        }
    }
}
