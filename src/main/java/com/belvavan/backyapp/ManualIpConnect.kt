/*
 * Attempts a manual connection to a typed IP; success closes settings and empties the input,
 * failure shows a long toast.
 */
package com.belvavan.backyapp

import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.connectManually

/** Connect manually by IP; close settings and clear input on success. */
internal suspend fun manualIpConnect(
    viewModel: GalleryViewModel,
    ip: String,
    activity: MainActivity,
    showSettings: MutableState<Boolean>,
    manualIpInput: MutableState<String>,
) {
    val ok = viewModel.connectManually(ip)
    if (ok) {
        showSettings.value = false
        manualIpInput.value = ""
    } else {
        // Settings stay open and the typed IP is kept, so the user can correct it.
        Toast.makeText(activity, "Cannot reach $ip:8765 - check IP and firewall", Toast.LENGTH_LONG).show()
    }
}
