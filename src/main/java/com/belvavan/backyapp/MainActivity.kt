/*
 * Hosts the gallery UI and turns the callbacks GalleryApp raises into Android platform work:
 * permission requests, trash and delete confirmations, Drive sign-in, and share intents built from
 * FileProvider URIs. Each system flow has an activity-result launcher registered at construction.
 * A callback stores what must run afterwards (a completion lambda, a view model or a result
 * handler) in a field, and that launcher's result block reads and clears it. onCreate builds the
 * themed content into innerContent before it hands the root composable to setContent. The
 * face-filter strip composables render the selected faces, an only-them toggle and the faces that
 * can still be added.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.belvavan.backyapp.data.FaceCluster
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.refreshDriveStatus
import com.belvavan.backyapp.ui.theme.BackyTheme
import com.belvavan.backyapp.ui.theme.galleryBackground
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Each pending field, and driveSignInResultHandler, holds at most one outstanding request, so a
 * second request of the same kind made before the first returns replaces the stored callback.
 */
class MainActivity : ComponentActivity() {
    /**
     * Read by GalleryApp through innerContent. It is set in onCreate from a permission check and
     * is only ever set to true by requestPermissionLauncher, never back to false here.
     */
    private val hasPermissionState = mutableStateOf(false)

    /**
     * Incremented on every configuration change so the composition can react to it.
     */
    internal val configurationChangeVersion = mutableIntStateOf(0)

    /** The theme around GalleryApp, set in onCreate; the root surface (ActivityRootContent) shows it. */
    internal lateinit var innerContent: @Composable () -> Unit
    /**
     * Set just before trashLauncher starts. It is run and cleared only on RESULT_OK, so after a
     * cancelled request it stays stored until the next trash request replaces it.
     */
    private var pendingTrashComplete: (() -> Unit)? = null
    /**
     * Holds the view model of the free-up request that is waiting on the system delete dialog;
     * deleteRequestLauncher notifies and clears it whatever the result code.
     */
    private var pendingFreeUpViewModel: GalleryViewModel? = null
    /**
     * One-shot handler for the next Drive sign-in result; when it is null, the result goes to the
     * activity's GalleryViewModel instead.
     */
    private var driveSignInResultHandler: ((Intent?) -> Unit)? = null

    /**
     * Messages over 380 characters are cut to 377 plus an ellipsis, so a 500-character message
     * shows as 378 characters.
     */
    private fun toastDebugLong(message: String) {
        val text = if (message.length > 380) message.take(377) + "…" else message
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Launchers are registered as property initializers, during construction, because the Activity
     * Result API requires registration before the activity is started.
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
     * Completion is reported for any result code, including a cancel, and the result code itself
     * is not passed on to the view model.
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
            // The handler is read and cleared before it is called, so a handler that starts
            // another sign-in can register a new one without it being wiped afterwards.
            val handler = driveSignInResultHandler
            driveSignInResultHandler = null
            if (handler != null) {
                handler(data)
            } else {
                // This is the fallback when no handler was registered. ViewModelProvider with this
                // activity as owner returns the same GalleryViewModel instance the UI uses, and
                // the Factory creates one only if none exists yet.
                val viewModel = ViewModelProvider(
                    this,
                    GalleryViewModel.Factory(this)
                ).get(GalleryViewModel::class.java)
                viewModel.handleDriveSignInResult(data)
                viewModel.refreshDriveStatus()
            }
        }
    }
    /**
     * The state becomes true only when every permission in the map is granted; a partial or denied
     * result leaves it unchanged.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) hasPermissionState.value = true
    }

    /**
     * FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI, such as a
     * FileProvider URI, without holding storage permission itself.
     */
    internal fun launchShareIntent(uri: Uri, mimeType: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    /**
     * Wrapping the base context makes every resource lookup through this activity use English,
     * whatever the device language.
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        // Force English locale.
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(Locale.ENGLISH)
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /**
     * The guard flag is raised only while the super call and the counter bump run; the finally
     * block lowers it even when either of them throws.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        ConfigurationChangeGuard.isChangingConfigurations = true
        try {
            super.onConfigurationChanged(newConfig)
            // Trigger recomposition when orientation (or any configuration) changes.
            configurationChangeVersion.intValue++
        } finally {
            ConfigurationChangeGuard.isChangingConfigurations = false
        }
    }

    /** The activity's GalleryViewModel (the instance GalleryApp uses). */
    private val galleryViewModel: GalleryViewModel by lazy {
        ViewModelProvider(this, GalleryViewModel.Factory(this))[GalleryViewModel::class.java]
    }

    /** The desktop link dropped: discovery starts anew to find the desktop again. */
    internal fun reconnectAfterDrop() {
        galleryViewModel.restartDiscovery()
    }

    /**
     * Order matters: innerContent is lateinit and must be assigned before setContent composes
     * ActivityRootContent, which shows it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.statusBarColor = android.graphics.Color.BLACK
        window.navigationBarColor = android.graphics.Color.BLACK
        // The initial value comes from the current grant status, so access granted earlier is
        // already reflected on the first composition.
        hasPermissionState.value = checkPermissions()
        innerContent = {
            BackyTheme {
                // The permission flag and the configuration counter are read inside this
                // composable lambda, so any change to them recomposes GalleryApp with the new
                // arguments.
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
                            // This callback expects only remote items; any other item throws
                            // ClassCastException inside the coroutine, whereas onShareLocal
                            // returns quietly.
                            val remote = item as GalleryItem.Remote
                            // A cached full-resolution copy is used when one exists; otherwise the
                            // remote item is prepared through prepareShareForRemote.
                            val result = if (viewModel.getCachedFullres(remote.filename) != null) {
                                viewModel.prepareShareFromCachedFullres(remote.filename)
                            } else {
                                viewModel.prepareShareForRemote(remote)
                            }
                            // getUriForFile needs the authority of the FileProvider declared for
                            // this package and a file under one of that provider's configured
                            // paths; otherwise it throws IllegalArgumentException.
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
                            // A non-local item ends the coroutine silently, without a toast.
                            val local = item as? GalleryItem.Local ?: return@launch
                            // Prefer cached full-res if we have it; fall back to downloading original on demand.
                            val preferFullRes = viewModel.getCachedFullres(local.filename) != null ||
                                (local.fileSize != -1L && local.fileSize <= 10L * 1024 * 1024) ||
                                ((local.width ?: 0) in 1..1400 && (local.height ?: 0) in 1..1400)

                            // Full resolution is chosen when a cached copy exists, or when the
                            // known size is at most 10 MiB (10,485,760 bytes; -1 means the size is
                            // unknown), or when both dimensions are in 1..1400, with null counted
                            // as 0. A 12 MB photo of 1200x900 passes on its dimensions, while an
                            // uncached 12 MB photo of 4000x3000 takes the thumbnail branch.
                            if (preferFullRes) {
                                // The original item, not the cast local, is passed in, and the
                                // result yields the File to expose through FileProvider.
                                val result = viewModel.prepareShareFromCachedOrDownload(item)
                                result.onSuccess { file: File ->
                                    val uri = FileProvider.getUriForFile(
                                        ctx,
                                        "${ctx.packageName}.fileprovider",
                                        file
                                    )
                                    // The MIME type comes from the prepared file's name rather
                                    // than local.filename, so it follows whatever extension the
                                    // prepared copy has.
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
                                // Shares the thumbnail proxy URI, a JPEG whatever the original is.
                                val thumbUri = viewModel.getLocalGallery().getThumbnailProxyUri(local)
                                launchShareIntent(thumbUri, "image/jpeg")
                            }
                        }
                    },
                    onFreeUpLocal = { viewModel, items ->
                        val toKeep = viewModel.getItemsToKeepForFreeUp(items)
                        val toDelete = items.filter { it !in toKeep }
                        if (toDelete.isEmpty()) {
                            // Nothing remains to delete once the view model's keep list is
                            // removed, so undoFreeUpSpace is called for the full list.
                            viewModel.undoFreeUpSpace(items)
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // An item whose contentUri getter throws is dropped from the request
                            // instead of aborting it; if no URI remains, the free-up is undone.
                            val uris = toDelete.mapNotNull { try { it.contentUri } catch (_: Exception) { null } }
                            if (uris.isEmpty()) {
                                viewModel.undoFreeUpSpace(items)
                            } else {
                                // Stored before launching so the result callback can notify this
                                // view model; it is cleared again below if building or launching
                                // the request throws.
                                pendingFreeUpViewModel = viewModel
                                try {
                                    // On API 30 and later, MediaStore.createDeleteRequest returns
                                    // a PendingIntent for a system dialog in which the user
                                    // confirms the deletion.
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
                            // Below API 30, files are deleted directly. all stops at the first
                            // item whose delete removes no row or throws, so later items are not
                            // attempted, and only a full success calls finishFreeUpSpace.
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
                            // The result holds pairs of a file and its MIME type; the type is used
                            // only when exactly one file is shared.
                            val result = viewModel.prepareShareFilesFromCache(items)
                            result.onSuccess { shareItems ->
                                val shareIntent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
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
        // ActivityRootContent(this) returns a composable lambda, and that lambda is invoked here
        // inside setContent.
        setContent { ActivityRootContent(this@MainActivity)() }
    }

    /**
     * On API 33 and later both media read permissions must be granted; earlier versions need only
     * READ_EXTERNAL_STORAGE.
     */
    private fun checkPermissions(): Boolean {
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            listOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        return perms.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }
    }

    /**
     * Asks for the same set that checkPermissions tests, so a full grant leaves the two in
     * agreement.
     */
    private fun requestPermissions() {
        val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        requestPermissionLauncher.launch(perms)
    }

    /**
     * Values in 1..999,999,999,999 are taken as seconds and scaled to milliseconds, so 5,000
     * becomes 5,000,000. Values from 1,000,000,000,000 up, as well as 0 and negatives, pass
     * through unchanged.
     */
    internal fun normalizeEpochMillis(ts: Long): Long = if (ts in 1..999_999_999_999L) ts * 1000L else ts

    companion object {
        private const val ALL_MEMORIES_FEED_ALBUM_ID = "__all_memories_feed__"
    }
}

/**
 * Shows two horizontally scrolling rows: first the selected faces in selection order, then a
 * filter button, the only-them toggle and up to 24 faces not yet selected. Changes are reported
 * only through the callbacks; apart from the scroll positions the strip keeps no state of its own.
 */
@Composable
internal fun GlobalFaceFilterStrip(
    faces: List<FaceCluster>,
    selectedIds: List<Long>,
    onlyThem: Boolean,
    onOnlyThemChange: (Boolean) -> Unit,
    onAddFace: (Long) -> Unit,
    onRemoveFace: (Long) -> Unit
) {
    // The map is recomputed only when the faces list changes, and mapNotNull drops any id in
    // selectedIds that has no matching cluster.
    val facesById = remember(faces) { faces.associateBy { it.clusterId } }
    val selectedFaces = selectedIds.mapNotNull(facesById::get)
    // Unselected faces are ordered most frequent first, with ties broken by the lower clusterId.
    // For example, clusters with counts 5 (id 9), 5 (id 3) and 8 (id 1) are ordered 1, 3, 9.
    val availableFaces = faces
        .filterNot { it.clusterId in selectedIds }
        .sortedWith(compareByDescending<FaceCluster> { it.count }.thenBy { it.clusterId })
    val selectedScrollState = rememberScrollState()
    val addScrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(galleryBackground)
            .padding(top = 2.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The 52 dp start inset makes this row begin further right than the row below, which uses
        // 10 dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(selectedScrollState)
                .padding(start = 52.dp, end = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            for (cluster in selectedFaces) {
                GlobalSelectedFaceChip(
                    cluster = cluster,
                    onClick = {
                        // At least one face always stays selected
                        if (selectedIds.size > 1) {
                            onRemoveFace(cluster.clusterId)
                        }
                    }
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(addScrollState)
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GlobalFilterButton()
            // The toggle shows the avatar of the first selected face, or no avatar when no
            // selected id resolves to a cluster.
            GlobalOnlyThemChip(
                cluster = selectedFaces.firstOrNull(),
                onlyThem = onlyThem,
                onClick = { onOnlyThemChange(!onlyThem) }
            )
            // Only the first 24 of the sorted candidates are composed.
            for (cluster in availableFaces.take(24)) {
                GlobalAddFaceChip(cluster = cluster, onClick = { onAddFace(cluster.clusterId) })
            }
        }
    }
}

/**
 * Purely decorative: the box has no click handler.
 */
@Composable
private fun GlobalFilterButton() {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, Color.White.copy(alpha = 0.78f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.FilterList,
            contentDescription = "Filters",
            modifier = Modifier.size(17.dp),
            tint = Color.White
        )
    }
}

/**
 * When on, the chip is filled dark blue with light-blue text and a close icon and has no border.
 * When off, it is transparent with a white border and white text.
 */
@Composable
private fun GlobalOnlyThemChip(
    cluster: FaceCluster?,
    onlyThem: Boolean,
    onClick: () -> Unit
) {
    val containerColor = if (onlyThem) Color(0xFF14264F) else Color.Transparent
    val contentColor = if (onlyThem) Color(0xFF8AB4F8) else Color.White
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(containerColor)
            .then(
                if (onlyThem) Modifier else Modifier.border(
                    1.dp,
                    Color.White.copy(alpha = 0.78f),
                    RoundedCornerShape(9.dp)
                )
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        if (cluster != null) {
            GlobalFaceAvatar(cluster = cluster, sizeDp = 28)
        }
        Text(
            text = "Only them",
            color = contentColor,
            style = MaterialTheme.typography.labelMedium
        )
        if (onlyThem) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Disable only them",
                modifier = Modifier.size(15.dp),
                tint = contentColor
            )
        }
    }
}

/**
 * Always drawn in the selected style; a click asks the strip to remove the face, and the strip
 * ignores it when that face is the last one selected.
 */
@Composable
private fun GlobalSelectedFaceChip(cluster: FaceCluster, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFF14264F))
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        GlobalFaceAvatar(cluster = cluster, sizeDp = 28)
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Remove face",
            modifier = Modifier.size(15.dp),
            tint = Color(0xFF8AB4F8)
        )
    }
}

/**
 * Drawn in the unselected style: transparent, with a white border and an add icon.
 */
@Composable
private fun GlobalAddFaceChip(cluster: FaceCluster, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(Color.Transparent)
            .border(1.dp, Color.White.copy(alpha = 0.78f), RoundedCornerShape(9.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        GlobalFaceAvatar(cluster = cluster, sizeDp = 28)
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = "Add face",
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }
}

/**
 * Draws the cluster's best thumbnail cropped to a circle. Loading and error both show a dark gray
 * disc of the same size, so the layout does not shift.
 */
@Composable
private fun GlobalFaceAvatar(cluster: FaceCluster, sizeDp: Int) {
    val context = LocalContext.current
    // Decode the thumbnail at three times the dp size
    val imageSizePx = sizeDp * 3
    val imageRequest = ImageRequest.Builder(context)
        .data(cluster.bestFaceThumbnailUrl)
        .size(imageSizePx, imageSizePx)
        .build()

    SubcomposeAsyncImage(
        model = imageRequest,
        contentDescription = "Face",
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(CircleShape),
        loading = {
            Box(
                modifier = Modifier
                    .size(sizeDp.dp)
                    .clip(CircleShape)
                    .background(Color.DarkGray)
            )
        },
        error = {
            Box(
                modifier = Modifier
                    .size(sizeDp.dp)
                    .clip(CircleShape)
                    .background(Color.DarkGray)
            )
        },
        contentScale = ContentScale.Crop
    )
}

/**
 * A single chip that switches between the selected and add styles by its selected flag; unlike
 * GlobalAddFaceChip it draws no border in the unselected state.
 */
@Composable
private fun GlobalFaceChip(cluster: FaceCluster, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) Color(0xFF13264F) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        GlobalFaceAvatar(cluster = cluster, sizeDp = 28)
        Icon(
            imageVector = if (selected) Icons.Filled.Close else Icons.Filled.Add,
            contentDescription = if (selected) "Remove face" else "Add face",
            modifier = Modifier.size(if (selected) 15.dp else 18.dp),
            tint = if (selected) Color(0xFF8AB4F8) else Color.White
        )
    }
}
