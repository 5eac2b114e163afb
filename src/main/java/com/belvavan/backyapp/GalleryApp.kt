package com.belvavan.backyapp

import android.content.Intent
import android.content.IntentSender
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belvavan.backyapp.data.GalleryItem
import com.belvavan.backyapp.ui.GalleryViewModel
import com.belvavan.backyapp.ui.screens.PermissionScreen

/**
 * The app's root: the permission gate, then the main screen with the screens, sheets and dialogs
 * reached from it. Navigation is plain state (booleans and nullable targets) held here; the
 * activity's lambdas carry out what needs the activity (permission and delete requests, Drive
 * sign-in, sharing).
 */
@Composable
fun GalleryApp(
    hasPermission: Boolean,
    onRequestPermission: () -> Unit,
    configurationChangeVersion: Int,
    onRequestTrash: (IntentSender, () -> Unit) -> Unit,
    createDriveSignInIntent: (GalleryViewModel) -> Intent,
    onDriveSignInLaunched: ((Intent?) -> Unit) -> Unit,
    onStartDriveSignInIntent: (Intent) -> Unit,
    onShareCachedFullres: (GalleryViewModel, GalleryItem) -> Unit,
    onShareLocal: (GalleryViewModel, GalleryItem) -> Unit,
    onFreeUpLocal: (GalleryViewModel, List<GalleryItem.Local>) -> Unit,
    onBulkShareFromCache: (GalleryViewModel, List<GalleryItem>) -> Unit,
) {
    val activity = LocalContext.current as ComponentActivity
    val viewModel: GalleryViewModel = viewModel(factory = GalleryViewModel.Factory(activity))
    if (!hasPermission) {
        PermissionScreen(onRequestPermission = onRequestPermission)
        return
    }
    LaunchedEffect(hasPermission) { mediaLoadOnPermission(hasPermission, viewModel) }
    Box(Modifier.fillMaxSize()) {
    }
}
