package com.belvavan.backyapp

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.theme.BackyTheme
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Hosts the gallery UI and owns every activity-result launcher. Lambdas passed to GalleryApp store
 * pending callbacks in fields so that results can be routed back to them.
 */
class MainActivity : ComponentActivity() {
    private val hasPermissionState = mutableStateOf(false)

    /**
     * Incremented on every configuration change so the composition can react to it.
     */
    private val configurationChangeVersion = mutableIntStateOf(0)
    /**
     * Set just before trashLauncher launches, and run only when the system request returns
     * RESULT_OK.
     */
    private var pendingTrashComplete: (() -> Unit)? = null
    /**
     * Set just before a delete request launches. Cleared after any result, or when launching
     * throws.
     */
    private var pendingFreeUpViewModel: GalleryViewModel? = null
    /**
     * Stored by onDriveSignInLaunched and consumed by the next successful sign-in result.
     */
    private var driveSignInResultHandler: ((Intent?) -> Unit)? = null

    private fun toastDebugLong(message: String) {
        // Caps the text at 378 characters: a 500-character message becomes its first 377
        // characters plus an ellipsis.
        val text = if (message.length > 380) message.take(377) + "…" else message
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Launchers are property initializers because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val trashLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            pendingTrashComplete?.invoke()
            pendingTrashComplete = null
        }
    }
    /**
     * The view model is notified for every result code, including cancel.
     */
    private val deleteRequestLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { _ ->
        pendingFreeUpViewModel?.onFreeUpDeleteRequestComplete()
        pendingFreeUpViewModel = null
    }
    private val driveSignInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            val handler = driveSignInResultHandler
            // Cleared before invoking, so each stored handler runs at most once.
            driveSignInResultHandler = null
            if (handler != null) {
                handler(data)
            } else {
                // With no stored handler, the result goes to the activity-scoped GalleryViewModel.
                // ViewModelProvider returns the existing instance when one was already created for
                // this owner.
                val viewModel = ViewModelProvider(
                    this,
                    GalleryViewModel.Factory(this)
                ).get(GalleryViewModel::class.java)
                viewModel.handleDriveSignInResult(data)
                viewModel.refreshDriveStatus()
            }
        }
    }
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) hasPermissionState.value = true
    }

    private fun launchShareIntent(uri: Uri, mimeType: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the URI without holding its own permission on it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    /**
     * Wraps the base context before onCreate, so every resource lookup resolves in English
     * whatever the device locale.
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        // Force English locale.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale.ENGLISH)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The guard flag is true only while the configuration change is being applied. The finally
        // block resets it even if super throws.
        ConfigurationChangeGuard.isChangingConfigurations = true
        try {
            super.onConfigurationChanged(newConfig)
            // Trigger recomposition when orientation (or any configuration) changes.
            configurationChangeVersion.intValue++
        } finally {
            ConfigurationChangeGuard.isChangingConfigurations = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set after enableEdgeToEdge, so these colours replace the bar colours it applied.
        window.statusBarColor = android.graphics.Color.BLACK
        window.navigationBarColor = android.graphics.Color.BLACK
        // Read once here. After this, only the permission callback changes it, and only to true.
        hasPermissionState.value = checkPermissions()
        setContent {
            BackyTheme {
                GalleryApp(
                    hasPermission = hasPermissionState.value,
                    onRequestPermission = { requestPermissions() },
                    configurationChangeVersion = configurationChangeVersion.intValue,
                    onRequestTrash = { intentSender, onComplete ->
                        pendingTrashComplete = onComplete
                        trashLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
                    },
                    createDriveSignInIntent = { viewModel ->
                        viewModel.getGoogleSignInIntent()
                    },
                    onDriveSignInLaunched = { onResult ->
                        driveSignInResultHandler = onResult
                    },
                    onStartDriveSignInIntent = { signInIntent ->
                        driveSignInLauncher.launch(signInIntent)
                    },
                    onShareCachedFullres = { viewModel, item ->
                        lifecycleScope.launch {
                            // Callers must pass a GalleryItem.Remote; any other item makes this
                            // cast throw inside the coroutine.
                            val remote = item as GalleryItem.Remote
                            val result = if (viewModel.getCachedFullres(remote.filename) != null) {
                                viewModel.prepareShareFromCachedFullres(remote.filename)
                            } else {
                                viewModel.prepareShareForRemote(remote)
                            }
                            result.onSuccess { file ->
                                val uri = FileProvider.getUriForFile(
                                    this@MainActivity,
                                    "${packageName}.fileprovider",
                                    file
                                )
                                val ext = remote.filename.substringAfterLast('.', "").lowercase()
                                val mimeType = when (ext) {
                                    "jpg", "jpeg" -> "image/jpeg"
                                    "png" -> "image/png"
                                    "webp" -> "image/webp"
                                    "gif" -> "image/gif"
                                    "mp4", "mkv", "webm", "avi", "mov" -> "video/*"
                                    else -> "image/*"
                                }
                                launchShareIntent(uri, mimeType)
                            }.onFailure { e ->
                                Toast.makeText(
                                    this@MainActivity,
                                    "Failed to prepare share: ${e.message}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    },
                    onShareLocal = { viewModel, item ->
                        lifecycleScope.launch {
                            val ctx = this@MainActivity
                            // Items that are not GalleryItem.Local end the coroutine without
                            // sharing anything.
                            val local = item as? GalleryItem.Local ?: return@launch
                            // Prefer cached full-res if we have it; fall back to downloading original on demand.
                            val preferFullRes = viewModel.getCachedFullres(local.filename) != null ||
                                (local.fileSize != -1L && local.fileSize <= 10L * 1024 * 1024) ||
                                ((local.width ?: 0) in 1..1400 && (local.height ?: 0) in 1..1400)

                            if (preferFullRes) {
                                val result = viewModel.prepareShareFromCachedOrDownload(item)
                                result.onSuccess { file: File ->
                                    val uri = FileProvider.getUriForFile(
                                        ctx,
                                        "${ctx.packageName}.fileprovider",
                                        file
                                    )
                                    // Here the type comes from the prepared file's name, not from
                                    // the item's filename.
                                    val ext = file.name.substringAfterLast('.', "").lowercase()
                                    val mimeType = when (ext) {
                                        "jpg", "jpeg" -> "image/jpeg"
                                        "png" -> "image/png"
                                        "webp" -> "image/webp"
                                        "gif" -> "image/gif"
                                        "mp4", "mkv", "webm", "avi", "mov" -> "video/*"
                                        else -> "image/*"
                                    }
                                    launchShareIntent(uri, mimeType)
                                }.onFailure { e: Throwable ->
                                    Toast.makeText(
                                        ctx,
                                        "Failed to prepare share: ${e.message}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                // Shares the thumbnail proxy URI, but labels it with the
                                // original's MIME type when the resolver knows it.
                                val thumbUri = viewModel.getLocalGallery().getThumbnailProxyUri(local)
                                val mimeType = local.contentUri?.let { contentUri ->
                                    ctx.contentResolver.getType(contentUri)
                                }
                                launchShareIntent(thumbUri, mimeType ?: "image/*")
                            }
                        }
                    },
                    onFreeUpLocal = { viewModel, items ->
                        val toKeep = viewModel.getItemsToKeepForFreeUp(items)
                        val toDelete = items.filter { it !in toKeep }
                        if (toDelete.isEmpty()) {
                            viewModel.undoFreeUpSpace(items)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Items whose contentUri throws or is null are left out of the
                            // request. If none remain, the free-up is undone.
                            val uris = toDelete.mapNotNull { try { it.contentUri } catch (_: Exception) { null } }
                            if (uris.isEmpty()) {
                                viewModel.undoFreeUpSpace(items)
                            } else {
                                // Must be set before launching so the result callback can reach
                                // this view model.
                                pendingFreeUpViewModel = viewModel
                                try {
                                    // On API 30+ the system shows its own confirmation, and the
                                    // outcome arrives in deleteRequestLauncher.
                                    val pendingIntent = MediaStore.createDeleteRequest(
                                        contentResolver,
                                        uris
                                    )
                                    deleteRequestLauncher.launch(
                                        IntentSenderRequest.Builder(pendingIntent.intentSender).build()
                                    )
                                } catch (e: Exception) {
                                    pendingFreeUpViewModel = null
                                    viewModel.undoFreeUpSpace(items)
                                }
                            }
                        } else {
                            // Before API 30, files are deleted directly. all() stops at the first
                            // item that throws or removes zero rows, and the free-up finishes only
                            // if every delete succeeded.
                            val deleted = toDelete.all { item ->
                                try {
                                    contentResolver.delete(item.contentUri, null, null) > 0
                                } catch (_: Exception) {
                                    false
                                }
                            }
                            if (deleted) viewModel.finishFreeUpSpace(items) else viewModel.undoFreeUpSpace(items)
                        }
                    },
                    onBulkShareFromCache = { viewModel, items ->
                        lifecycleScope.launch {
                            val result = viewModel.prepareShareFilesFromCache(items)
                            result.onSuccess { shareItems ->
                                val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                                    // Default type for several files. A single file replaces it
                                    // below with the type carried in its pair.
                                    type = "image/*"
                                    val uris = shareItems.map { (file, _) ->
                                        FileProvider.getUriForFile(
                                            this@MainActivity,
                                            "${packageName}.fileprovider",
                                            file
                                        )
                                    }
                                    if (uris.size == 1) {
                                        putExtra(Intent.EXTRA_STREAM, uris.first())
                                        type = shareItems.first().second
                                    } else {
                                        // Several URIs go as an ArrayList, which
                                        // putParcelableArrayListExtra requires.
                                        putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
                                    }
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                                startActivity(Intent.createChooser(shareIntent, "Share photos via"))
                            }.onFailure { e: Throwable ->
                                Toast.makeText(this@MainActivity, "Failed to prepare photos: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                )
            }
        }
    }

    private fun checkPermissions(): Boolean {
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Must match the list in requestPermissions. API 33+ needs both granular media
            // permissions; older versions need READ_EXTERNAL_STORAGE.
            listOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // True only when every listed permission is granted.
        return perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    private fun requestPermissions() {
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        requestPermissionLauncher.launch(perms)
    }

    /**
     * Values in 1..999,999,999,999 are taken as seconds, so 1,700,000,000 becomes
     * 1,700,000,000,000. Zero, negatives and larger values pass through unchanged.
     */
    private fun normalizeEpochMillis(ts: Long): Long = if (ts in 1..999_999_999_999L) ts * 1000L else ts

    companion object {
        private const val ALL_MEMORIES_FEED_ALBUM_ID = "__all_memories_feed__"
    }
}
