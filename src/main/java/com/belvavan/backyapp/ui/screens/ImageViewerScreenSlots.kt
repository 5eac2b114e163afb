package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Shared composable lambda instances used by the image viewer screen. Most are the slot and icon
 * pieces beside this file (the Viewer*Icon and *ViewerLoadingSkeleton objects, the ImageViewerBox*,
 * ImageViewerSkeleton* and ImageViewerLabel* files).
 */
object ImageViewerScreenSlots {
    /**
     * Each body here captures nothing from its caller, so one shared instance serves every call
     * and is not rebuilt on recomposition. Anything that reads per-call values cannot live here.
     */
    internal val favoriteBorderIcon: @Composable () -> Unit =
        ViewerFavoriteBorderIcon.content

    /**
     * Loading and Error slots come in matching types, fitting SubcomposeAsyncImage's loading and
     * error parameters. Swapping one for the other's type will not compile.
     */
    internal val loadingSkeleton: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        ViewerLoadingSkeleton.content

    internal val loadingSkeleton2: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { ImageViewerSkeletonLoading(it) }

    internal val errorSkeleton: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        { ImageViewerSkeletonError(it) }

    internal val loadingBlackBox: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { ImageViewerBoxLoading(it) }

    internal val errorBlackBox: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        { ImageViewerBoxError(it) }

    internal val loadingSkeleton3: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { ImageViewerSkeletonLoading(it) }

    internal val errorBlackBox2: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        { ImageViewerBoxError(it) }

    internal val loadingSkeleton4: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { ImageViewerSkeletonLoading(it) }

    internal val errorBlackBox3: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        { ImageViewerBoxError(it) }

    // Black full-size placeholder while the image is loading.
    internal val loadingBlackBox2: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        {
                // fillMaxSize makes the placeholder take the image's full slot. Without it, the
                // Box has no content and would measure to zero, showing whatever is behind it.
                Box(Modifier.fillMaxSize().background(Color.Black))
        }

    // Black full-size placeholder when the image failed to load.
    internal val errorBlackBox4: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        {
                // This is identical to the loading placeholder, so a failed load looks the same as
                // one still in progress. Any error message or retry control has to be added here.
                Box(Modifier.fillMaxSize().background(Color.Black))
        }

    /**
     * This is a plain no-argument slot, suited to an icon button's content. Keep it free of caller
     * state so the shared instance stays valid.
     */
    internal val backIcon: @Composable () -> Unit =
        {
                // The AutoMirrored variant flips in right-to-left layouts, so the arrow keeps
                // pointing toward "back". The white tint assumes a dark backdrop like the black
                // placeholders.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White,
                )
        }

    internal val backIcon2: @Composable () -> Unit =
        {
                // This duplicates the back icon above as a separate instance. Editing one leaves
                // the other unchanged, so keep both in step if they should match.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White,
                )
        }

    internal val rotateIcon: @Composable () -> Unit =
        {
                // The content description is what accessibility services announce, so it reads
                // "Rotate" even though the glyph is the Refresh icon. The gray tint sets it apart
                // from the white back icons.
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Rotate",
                    tint = Color.Gray,
                )
        }

    internal val detailsIcon: @Composable () -> Unit =
        ViewerDetailsIcon.content

    internal val enhanceIcon: @Composable () -> Unit =
        ViewerEnhanceIcon.content

    internal val moreIcon: @Composable () -> Unit =
        ViewerMoreIcon.content

    internal val loadingSkeleton5: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        OtherViewerLoadingSkeleton.content

    /**
     * This slot takes the SnackbarData of the snackbar currently shown, so it renders one message
     * at a time.
     */
    internal val snackbar: @Composable (SnackbarData) -> Unit =
        { Snackbar(snackbarData = it) }

    /**
     * These RowScope slots (the delete confirmation's Yes and Cancel labels) lay their children
     * out horizontally, so Row modifiers such as weight apply inside them.
     */
    internal val yesLabel: @Composable RowScope.() -> Unit =
        { ImageViewerLabelYes() }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        { ImageViewerLabelCancel() }
}
