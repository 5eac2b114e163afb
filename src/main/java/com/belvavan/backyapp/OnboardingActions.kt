package com.belvavan.backyapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.belvavan.backyapp.remote.BackyTunnelConstants

/** Onboarding's "Email me the install link": an email draft with the desktop app's download link. */
internal fun emailInstallLink(context: Context) {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_SUBJECT, "Backy for your PC")
        .putExtra(Intent.EXTRA_TEXT, "Install Backy on your PC: ${BackyTunnelConstants.WEBSITE_DOWNLOAD_URL}")
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, "No email app. Get Backy at ${BackyTunnelConstants.WEBSITE_URL}", Toast.LENGTH_LONG).show()
    }
}

/** Onboarding's "Show code": this phone's code, the device id the desktop knows it by. */
@Composable
internal fun PhoneCodeDialog(code: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text("This phone's code") },
        text = {
            Text(code, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.headlineMedium)
        },
    )
}

/** About: the app's version, its website and the privacy policy. */
@Composable
internal fun AboutDialog(onOpenUrl: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Backy") },
        text = {
            androidx.compose.foundation.layout.Column {
                Text("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})" + if (BuildConfig.IS_DEV) " dev" else "")
                Text("Keeps your photos and videos backed up on your own PC.")
                TextButton(onClick = { onOpenUrl(BackyTunnelConstants.WEBSITE_URL) }) { Text("Website") }
                TextButton(onClick = { onOpenUrl(BackyTunnelConstants.privacyPolicyUrl()) }) { Text("Privacy policy") }
            }
        },
    )
}

/** Opens [url] in a browser; a toast tells when there is none. */
internal fun openUrl(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, url, Toast.LENGTH_LONG).show()
    }
}
