/*
 * Draws a centred progress card over the whole area: a determinate ring and a percentage line,
 * both driven by the one progress value. It keeps no state, so the caller recomposes it with each
 * new progress.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shown over the Drive thumbnail while the full-resolution copy is fetched from Drive; [progress]
 * runs from 0 to 1.
 */
@Composable
internal fun FetchingFromDriveOverlay(progress: Float) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A 60% black rounded card keeps the white ring and text readable over any thumbnail.
        Column(
            modifier = Modifier
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The progress lambda is read at draw time, so the ring shows the latest value passed
            // in.
            CircularProgressIndicator(
                progress = { progress },
                color = Color.White,
            )
            // toInt truncates, so 0.999 shows 99% and only 1.0 shows 100%.
            Text(
                text = "Fetching full resolution from Drive… ${(progress * 100).toInt()}%",
                color = Color.White,
                fontSize = 12.sp,
            )
        }
    }
}
