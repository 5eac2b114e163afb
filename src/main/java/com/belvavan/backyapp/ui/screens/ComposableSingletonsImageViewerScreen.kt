package com.belvavan.backyapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Shared composable lambda instances used by the image viewer screen.
 */
@OptIn(ComposeCompilerApi::class)
@Suppress("UNCHECKED_CAST", "ObjectPropertyName", "ClassName")
object `ComposableSingletons$ImageViewerScreenKt` {
    /**
     * Each body here captures nothing from its caller, so one shared instance serves every call
     * and is not rebuilt on recomposition. Anything that reads per-call values cannot live here.
     * The false argument leaves the instance untracked, and the casts are what the UNCHECKED_CAST
     * suppression covers.
     */
    internal val lambda_1: @Composable () -> Unit =
        composableLambdaInstance(1332060784, false, `ComposableSingletons$ImageViewerScreenKt$1`.INSTANCE)
            as @Composable () -> Unit

    /**
     * Loading and Error slots come in matching types, fitting SubcomposeAsyncImage's loading and
     * error parameters. Swapping one for the other's type will not compile.
     */
    internal val lambda_2: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(1556860805, false, `ComposableSingletons$ImageViewerScreenKt$12`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    internal val lambda_3: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(1754081295, false, `ComposableSingletons$ImageViewerScreenKt$23`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    internal val lambda_4: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(-1126185704, false, `ComposableSingletons$ImageViewerScreenKt$26`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    internal val lambda_5: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(-928965214, false, `ComposableSingletons$ImageViewerScreenKt$27`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    internal val lambda_6: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(-1337391030, false, `ComposableSingletons$ImageViewerScreenKt$28`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    internal val lambda_7: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(1995815124, false, `ComposableSingletons$ImageViewerScreenKt$29`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    internal val lambda_8: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(-178918769, false, `ComposableSingletons$ImageViewerScreenKt$30`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    internal val lambda_9: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(-909937339, false, `ComposableSingletons$ImageViewerScreenKt$31`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    internal val lambda_10: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(-2122020597, false, `ComposableSingletons$ImageViewerScreenKt$2`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    internal val lambda_11: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(-1280980990, false, `ComposableSingletons$ImageViewerScreenKt$3`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    internal val lambda_12: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(-292070344, false, `ComposableSingletons$ImageViewerScreenKt$4`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    // Black full-size placeholder while the image is loading.
    internal val lambda_13: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(-606837784, false,
            @Composable fun SubcomposeAsyncImageScope.(it: AsyncImagePainter.State.Loading) {
                // fillMaxSize makes the placeholder take the image's full slot. Without it, the
                // Box has no content and would measure to zero, showing whatever is behind it.
                Box(Modifier.fillMaxSize().background(Color.Black))
            }
        ) as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    // Black full-size placeholder when the image failed to load.
    internal val lambda_14: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(156914846, false,
            @Composable fun SubcomposeAsyncImageScope.(it: AsyncImagePainter.State.Error) {
                // This is identical to the loading placeholder, so a failed load looks the same as
                // one still in progress. Any error message or retry control has to be added here.
                Box(Modifier.fillMaxSize().background(Color.Black))
            }
        ) as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    /**
     * This is a plain no-argument slot, suited to an icon button's content. Keep it free of caller
     * state so the shared instance stays valid.
     */
    internal val lambda_15: @Composable () -> Unit =
        composableLambdaInstance(455481883, false,
            @Composable {
                // The AutoMirrored variant flips in right-to-left layouts, so the arrow keeps
                // pointing toward "back". The white tint assumes a dark backdrop like the black
                // placeholders.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White,
                )
            }
        ) as @Composable () -> Unit

    internal val lambda_16: @Composable () -> Unit =
        composableLambdaInstance(576054142, false,
            @Composable {
                // This duplicates the back icon above as a separate instance. Editing one leaves
                // the other unchanged, so keep both in step if they should match.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = Color.White,
                )
            }
        ) as @Composable () -> Unit

    internal val lambda_17: @Composable () -> Unit =
        composableLambdaInstance(-354655710, false,
            @Composable {
                // The content description is what accessibility services announce, so it reads
                // "Rotate" even though the glyph is the Refresh icon. The gray tint sets it apart
                // from the white back icons.
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = "Rotate",
                    tint = Color.Gray,
                )
            }
        ) as @Composable () -> Unit

    internal val lambda_18: @Composable () -> Unit =
        composableLambdaInstance(-1189188839, false, `ComposableSingletons$ImageViewerScreenKt$10`.INSTANCE)
            as @Composable () -> Unit

    internal val lambda_19: @Composable () -> Unit =
        composableLambdaInstance(837203034, false, `ComposableSingletons$ImageViewerScreenKt$11`.INSTANCE)
            as @Composable () -> Unit

    internal val lambda_20: @Composable () -> Unit =
        composableLambdaInstance(-1431372389, false, `ComposableSingletons$ImageViewerScreenKt$13`.INSTANCE)
            as @Composable () -> Unit

    internal val lambda_21: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(-589963126, false, `ComposableSingletons$ImageViewerScreenKt$14`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    internal val lambda_22: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(1190052116, false, `ComposableSingletons$ImageViewerScreenKt$15`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    internal val lambda_23: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        composableLambdaInstance(-1072121535, false, `ComposableSingletons$ImageViewerScreenKt$16`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit

    internal val lambda_24: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit =
        composableLambdaInstance(125542219, false, `ComposableSingletons$ImageViewerScreenKt$17`.INSTANCE)
            as @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit

    internal val lambda_25: @Composable () -> Unit =
        composableLambdaInstance(-776563723, false, `ComposableSingletons$ImageViewerScreenKt$18`.INSTANCE)
            as @Composable () -> Unit

    internal val lambda_26: @Composable () -> Unit =
        composableLambdaInstance(1454420844, false, `ComposableSingletons$ImageViewerScreenKt$19`.INSTANCE)
            as @Composable () -> Unit

    internal val lambda_27: @Composable () -> Unit =
        composableLambdaInstance(1462196781, false, `ComposableSingletons$ImageViewerScreenKt$20`.INSTANCE)
            as @Composable () -> Unit

    /**
     * This slot takes the SnackbarData of the snackbar currently shown, so it renders one message
     * at a time.
     */
    internal val lambda_28: @Composable (SnackbarData) -> Unit =
        composableLambdaInstance(-1964504054, false, `ComposableSingletons$ImageViewerScreenKt$21`.INSTANCE)
            as @Composable (SnackbarData) -> Unit

    /**
     * These three RowScope slots lay their children out horizontally, so Row modifiers such as
     * weight apply inside them.
     */
    internal val lambda_29: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-1996880251, false, `ComposableSingletons$ImageViewerScreenKt$22`.INSTANCE)
            as @Composable RowScope.() -> Unit

    internal val lambda_30: @Composable RowScope.() -> Unit =
        composableLambdaInstance(-10445004, false, `ComposableSingletons$ImageViewerScreenKt$24`.INSTANCE)
            as @Composable RowScope.() -> Unit

    internal val lambda_31: @Composable RowScope.() -> Unit =
        composableLambdaInstance(1792706418, false, `ComposableSingletons$ImageViewerScreenKt$25`.INSTANCE)
            as @Composable RowScope.() -> Unit
}
