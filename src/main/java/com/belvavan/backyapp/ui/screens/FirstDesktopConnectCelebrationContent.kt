/*
 * Draws the card that celebrates the first desktop connection: a party emoji, a bold white
 * headline, a body that names the desktop, and a full-width gold button that calls onDismiss. It
 * holds no state, so the caller decides when the card appears and disappears, and the button is
 * the only way this code offers to close it.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belvavan.backyapp.ui.components.BannerSparkleGold
import com.belvavan.backyapp.ui.theme.GalleryOnSecondary

@Composable
internal fun ColumnScope.FirstDesktopConnectCelebrationContent(
    desktopSignalingName: String,
    onDismiss: () -> Unit,
) {
    // Children stack from the top and are centered horizontally, inside 22 dp of side padding and
    // 26 dp of vertical padding.
    Column(
        modifier = Modifier.padding(horizontal = 22.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "🎉",
            style = MaterialTheme.typography.displaySmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "You're connected!",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = Color.White,
        )
        Spacer(Modifier.height(12.dp))
        // desktopSignalingName is inserted verbatim, so a name like Studio-PC makes the first
        // sentence read "Congrats — your phone found Studio-PC (...)".
        val body = "Congrats — your phone found $desktopSignalingName (your Backy desktop). " +
            "Let's start backing up your photos and videos."
        Text(
            text = body,
            style = MaterialTheme.typography.bodyMedium,
            color = GalleryOnSecondary,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
        Spacer(Modifier.height(24.dp))
        // The button spans the full width at a fixed 52 dp height with 14 dp corners, and shows
        // near-black text on the gold container.
        Button(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BannerSparkleGold,
                contentColor = Color(0xFF1A1A1A),
            ),
        ) {
            Text(text = "Let's go", fontWeight = FontWeight.Bold)
        }
    }
}
