/*
 * Shows a full-screen prompt, centered both ways: a heading, an explanatory paragraph and an
 * accent-colored button. The screen holds no state and requests nothing itself. Tapping the button
 * only calls the onRequestPermission lambda passed in, so the caller decides what the request does
 * and when this screen goes away.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.belvavan.backyapp.ui.theme.GalleryAccent
import com.belvavan.backyapp.ui.theme.GalleryBackground
import com.belvavan.backyapp.ui.theme.GalleryOnSecondary

@Composable
fun PermissionScreen(onRequestPermission: () -> Unit) {
    // Background is applied before padding, so the background color fills the whole screen while
    // the 32dp padding only insets the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(GalleryBackground)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "גישה לתמונות",
            style = MaterialTheme.typography.headlineMedium,
            color = Color.White
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "כדי להציג את התמונות שלך, האפליקציה צריכה גישה לתיקיית התמונות במכשיר.",
            color = GalleryOnSecondary,
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        // The caller's lambda is passed through unchanged, so each tap calls it again with no
        // guard against repeats.
        Button(
            onClick = onRequestPermission,
            colors = ButtonDefaults.buttonColors(containerColor = GalleryAccent)
        ) {
            Text("אפשר גישה", fontWeight = FontWeight.Bold)
        }
    }
}
