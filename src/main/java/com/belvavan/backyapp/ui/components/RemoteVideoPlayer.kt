/*
 * Plays a video from a URL or from in-memory bytes with Media3 ExoPlayer, and draws a Compose
 * overlay with play/pause, elapsed and total time, and a seek slider that shows buffered progress.
 * `RemoteVideoPlayer` picks a source string, builds one player per source, and hands that player
 * to an `AndroidView` and to `ExoPlayerControlsOverlay`. Player listeners feed Compose state:
 * readiness reveals the video, size changes shape the thumbnail, and errors move to the second
 * source. A nonce counter and a `LaunchedEffect` keyed on it hide the controls after a timeout;
 * every tap or control interaction bumps the nonce to restart that timer.
 */
package com.belvavan.backyapp.ui.components

import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import coil.compose.AsyncImage
import com.belvavan.backyapp.remote.BackyHttp
import java.io.File
import kotlinx.coroutines.delay

/**
 * Timings in milliseconds: how long controls stay up while playing with no interaction, and the
 * fade-in and fade-out lengths of the controls overlay.
 */
private const val VIDEO_CONTROLS_AUTO_HIDE_MS = 3500L
private const val VIDEO_CONTROLS_FADE_IN_MS = 320
private const val VIDEO_CONTROLS_FADE_OUT_MS = 650

/**
 * Walks the view and every descendant recursively, clearing clickable and focusable and setting a
 * touch listener that returns false, so no view in the tree consumes the touch and Compose
 * gestures above it receive taps.
 */
private fun disableViewTouchHandling(view: View) {
    view.isClickable = false
    view.isFocusable = false
    view.setOnTouchListener { _, _ -> false }
    if (view is ViewGroup) {
        for (i in 0 until view.childCount) {
            disableViewTouchHandling(view.getChildAt(i))
        }
    }
}

/**
 * Turns milliseconds into "m:ss". Negative input clamps to 0, and minutes are not wrapped into
 * hours: 125000 gives 125 s, which is "2:05", and 3725000 gives "62:05".
 */
private fun formatVideoTime(ms: Long): String {
    val seconds = (ms / 1000).coerceAtLeast(0)
    val minutes = seconds / 60
    val remainder = seconds % 60
    return "%d:%02d".format(minutes, remainder)
}

/**
 * Bottom control bar for a given player. A listener tracks play state and duration, while a 250 ms
 * polling loop reads position and buffered position, because the player reports those only on
 * demand. During a drag the slider shows a local fraction and seeks once the drag ends.
 * `onInteraction` is called on every play/pause tap and slider change so the caller can restart
 * its auto-hide timer.
 */
@Composable
private fun ExoPlayerControlsOverlay(
    player: ExoPlayer,
    onInteraction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local mirrors of the player's values in milliseconds, which drive recomposition; they start
    // at 0 until the effects below fill them in.
    var positionMs by remember { mutableStateOf(0L) }
    var durationMs by remember { mutableStateOf(0L) }
    var bufferedPositionMs by remember { mutableStateOf(0L) }
    var isPlaying by remember { mutableStateOf(player.isPlaying) }
    // While `isScrubbing` is true, `dragFraction` (0..1) replaces the player's position, so
    // polling cannot pull the thumb back under the user's finger.
    var isScrubbing by remember { mutableStateOf(false) }
    var dragFraction by remember { mutableStateOf(0f) }

    // Keyed on the player, so a new player gets a fresh listener and the old one is removed on
    // dispose. Duration is re-read at `STATE_READY`, because before that it can be unknown and
    // negative, which clamps to 0.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    durationMs = player.duration.coerceAtLeast(0L)
                }
            }
        }
        player.addListener(listener)
        // Seeds duration and buffered position right away, since a player that is already ready
        // fires no new state change.
        durationMs = player.duration.coerceAtLeast(0L)
        bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0L)
        onDispose { player.removeListener(listener) }
    }

    // Restarts whenever `isScrubbing` flips, and the delay suspends so the loop ends when the
    // effect is cancelled. Duration is written only when positive, so a known length is never
    // reset to 0.
    LaunchedEffect(player, isScrubbing) {
        while (true) {
            if (!isScrubbing) {
                positionMs = player.currentPosition.coerceAtLeast(0L)
                bufferedPositionMs = player.bufferedPosition.coerceAtLeast(0L)
                val duration = player.duration
                if (duration > 0L) {
                    durationMs = duration
                }
            }
            delay(250)
        }
    }

    // Playback position as a slider fraction. Example: 30000 of 120000 ms gives 0.25. It falls to
    // 0 while the duration is unknown.
    val progressFraction =
        if (durationMs > 0L) {
            if (isScrubbing) {
                dragFraction
            } else {
                (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
            }
        } else {
            0f
        }
    // Lower bound is the played fraction, so the buffered fill never ends behind the thumb.
    // Example: 20000 buffered of 120000 is 0.167, which is raised to 0.25 when played is 0.25.
    val bufferedFraction =
        if (durationMs > 0L) {
            (bufferedPositionMs.toFloat() / durationMs.toFloat())
                .coerceIn(progressFraction, 1f)
        } else {
            0f
        }
    val sliderThumbHeight = 14.dp
    val sliderTrackHeight = 4.dp
    // Slightly rounded shape shared by the buffered fill and the underlying track.
    val trackShape = RoundedCornerShape(2.dp)
    Box(
        modifier = modifier
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.72f),
                    ),
                ),
            )
            .navigationBarsPadding()
            .padding(horizontal = 4.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reads `player.isPlaying` directly instead of the mirrored state, so a tap acts on
            // the player's current state even if the listener has not updated yet.
            IconButton(
                onClick = {
                    onInteraction()
                    if (player.isPlaying) player.pause() else player.play()
                },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Pause" else "Play",
                    modifier = Modifier.size(28.dp),
                    tint = Color.White,
                )
            }
            // During a drag this shows the target time, e.g. 0.5 × 120000 gives "1:00", instead of
            // the live position.
            Text(
                text = formatVideoTime(
                    if (isScrubbing) (dragFraction * durationMs).toLong() else positionMs,
                ),
                color = Color.White,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 2.dp),
            )
            // Twice the thumb height, 28 dp, leaves room for the slider thumb; the custom track
            // boxes and the Slider are stacked centred in it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(sliderThumbHeight * 2)
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (durationMs > 0L) {
                    // Un-buffered (background) portion of the timeline.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(sliderTrackHeight)
                            .background(
                                Color.White.copy(alpha = 0.22f),
                                trackShape,
                            ),
                    )
                    // Buffered portion rendered behind the slider's played track.
                    if (bufferedFraction > 0f) {
                        Box(
                            Modifier
                                .fillMaxWidth(bufferedFraction)
                                .height(sliderTrackHeight)
                                .align(Alignment.CenterStart)
                                .background(
                                    Color.White.copy(alpha = 0.5f),
                                    trackShape,
                                ),
                        )
                    }
                }
                // The inactive track is transparent so the grey background and buffered boxes
                // behind it show through. The slider is disabled, and the boxes are left out,
                // while the duration is unknown.
                Slider(
                    value = progressFraction,
                    onValueChange = { fraction ->
                        onInteraction()
                        isScrubbing = true
                        dragFraction = fraction.coerceIn(0f, 1f)
                    },
                    onValueChangeFinished = {
                        if (durationMs > 0L) {
                            // Converts the final fraction to a position: 0.5 of 120000 ms seeks to
                            // 60000. Clearing `isScrubbing` next lets polling resume from the new
                            // position.
                            player.seekTo((dragFraction * durationMs).toLong())
                        }
                        isScrubbing = false
                        onInteraction()
                    },
                    enabled = durationMs > 0L,
                    modifier = Modifier.fillMaxWidth(),
                    colors = SliderDefaults.colors(
                        thumbColor = Color.White,
                        activeTrackColor = Color.White,
                        inactiveTrackColor = Color.Transparent,
                    ),
                )
            }
            // Shows "--:--" instead of "0:00" while no positive duration is known.
            Text(
                text = if (durationMs > 0L) formatVideoTime(durationMs) else "--:--",
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 12.sp,
                modifier = Modifier.padding(end = 8.dp),
            )
        }
    }
}

/**
 * Any change to the counter restarts the auto-hide `LaunchedEffect` keyed on it, so the hide
 * countdown starts over.
 */
private fun bumpControlsAutoHide(nonce: MutableIntState) {
    nonce.intValue += 1
}

/**
 * Shows a video from `bytes` (written to a cache file) or from `fallbackUrl`/`url`. The clip plays
 * only while `isActive` is true. Network sources show a black loading layer, optionally with a
 * thumbnail, until the player is ready; local files show at once. `crop` switches between filling
 * and fitting the frame. When the first network attempt fails, the other URL is tried once.
 */
@Composable
fun RemoteVideoPlayer(
    url: String?,
    modifier: Modifier = Modifier,
    bytes: ByteArray? = null,
    fileName: String? = null,
    fallbackUrl: String? = null,
    thumbnailUrl: String? = null,
    crop: Boolean = false,
    isActive: Boolean = true,
) {
    val context = LocalContext.current
    // Remember the failure state so we can force a re-composition to swap data sources
    val attemptCount = remember(url, fallbackUrl, bytes) { mutableIntStateOf(0) }

    // Bytes take priority over URLs. An empty string means no source, and no player is created.
    // Because `attemptCount` is a key, a failed first attempt recomputes this value and produces a
    // new player.
    val currentSource = remember(bytes, fileName, url, fallbackUrl, attemptCount.intValue) {
        if (bytes != null) {
            try {
                // Example: "clip.mov" gives "mov", "a.webm" gives "webm", and a name without a dot
                // or a null name gives "mp4". At most four characters are kept.
                val suffix = fileName?.substringAfterLast('.', "mp4")?.take(4) ?: "mp4"
                // The current time in the name gives each computation its own file; the file is
                // deleted when the player using it is disposed.
                val tempFile = File(context.cacheDir, "temp_video_${System.currentTimeMillis()}.$suffix")
                tempFile.writeBytes(bytes)
                "file://${tempFile.absolutePath}"
            } catch (_: Exception) {
                ""
            }
        } else {
            // The first attempt uses `fallbackUrl` whenever it is non-null; after a player error
            // sets the count to 1, `url` is used instead.
            if (attemptCount.intValue == 0 && fallbackUrl != null) fallbackUrl else url
        } ?: ""
    }

    // Local files are already on disk, so no buffering overlay is needed —
    // only network sources reveal the player on `STATE_READY`.
    val isHttp = currentSource.startsWith("http")
    // Reset for each new source: local files start visible, network sources wait for
    // `STATE_READY`.
    var showPlayer by remember(currentSource) { mutableStateOf(!isHttp && currentSource.isNotEmpty()) }
    var actualVideoSize by remember(currentSource) { mutableStateOf<VideoSize?>(null) }

    // One player per source string. Only network sources get a media source factory backed by
    // `BackyHttp.client`; other URIs use the builder's default. Any build failure yields null,
    // which renders a black box.
    val exoPlayer = remember(currentSource) {
        if (currentSource.isBlank()) {
            null
        } else {
            try {
                val factory = if (currentSource.startsWith("http")) {
                    DefaultMediaSourceFactory(OkHttpDataSource.Factory(BackyHttp.client))
                } else {
                    null
                }
                val builder = ExoPlayer.Builder(context)
                if (factory != null) {
                    builder.setMediaSourceFactory(factory)
                }
                builder.build().apply {
                    setMediaItem(MediaItem.fromUri(currentSource))
                    prepare()
                    // Starts playback on readiness only when the player is active at creation; the
                    // effect below keeps this in sync later.
                    playWhenReady = isActive
                    repeatMode = Player.REPEAT_MODE_OFF
                }
            } catch (_: Exception) {
                null
            }
        }
    }

    // Controls visibility and auto-hide state of this player.
    val showControls = remember { mutableStateOf(true) }
    // Counter whose changes restart the auto-hide timer; `isPlaying` mirrors the player so that
    // timer runs only during playback.
    val controlsHideNonce = remember { mutableIntStateOf(0) }
    val isPlaying = remember { mutableStateOf(false) }
    // Re-applies play or pause whenever `isActive` changes or a new player appears.
    DisposableEffect(isActive, exoPlayer) {
        if (exoPlayer != null) {
            exoPlayer.playWhenReady = isActive
            if (isActive) exoPlayer.play() else exoPlayer.pause()
        }
        onDispose {}
    }

    // Pauses playback when the app's process-wide lifecycle reaches ON_PAUSE. Nothing here resumes
    // it, so playback stays paused until something else calls play.
    DisposableEffect(exoPlayer) {
        if (exoPlayer == null) {
            onDispose {}
        } else {
            val observer = object : DefaultLifecycleObserver {
                override fun onPause(owner: LifecycleOwner) {
                    exoPlayer.pause()
                }
            }
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
            onDispose {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
            }
        }
    }

    // Owns the player's lifetime: on dispose, after a source change or on leaving the composition,
    // the player is released. For byte sources, the temp file is also deleted.
    DisposableEffect(currentSource, exoPlayer) {
        if (exoPlayer != null) {
            val listener =
                object : Player.Listener {
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_READY) {
                            showPlayer = true
                        }
                    }

                    override fun onVideoSizeChanged(videoSize: VideoSize) {
                        actualVideoSize = videoSize
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Switches source at most once and only when the two URLs differ; a
                        // failure on the second attempt leaves the count at 1 and nothing else
                        // happens.
                        if (attemptCount.intValue == 0 && fallbackUrl != null && fallbackUrl != url) {
                            attemptCount.intValue = 1
                        }
                    }
                }
            exoPlayer.addListener(listener)
            if (exoPlayer.playbackState == Player.STATE_READY) {
                showPlayer = true
            }
            onDispose {
                exoPlayer.removeListener(listener)
                // Released after removing the listener, so the released player cannot call back
                // into this composable's state.
                exoPlayer.release()
                // Remove the temporary file written for in-memory video bytes.
                if (bytes != null) {
                    runCatching { File(currentSource.removePrefix("file://")).delete() }
                }
            }
        } else {
            onDispose {}
        }
    }

    // Keeps `isPlaying` in step with the player and seeds it at once, since a running player fires
    // no new change.
    DisposableEffect(exoPlayer) {
        if (exoPlayer == null) {
            onDispose {}
        } else {
            val listener =
                object : Player.Listener {
                    override fun onIsPlayingChanged(playing: Boolean) {
                        isPlaying.value = playing
                    }
                }
            exoPlayer.addListener(listener)
            isPlaying.value = exoPlayer.isPlaying
            onDispose { exoPlayer.removeListener(listener) }
        }
    }

    // Once the player is active and ready, show the controls and restart the auto-hide timer.
    LaunchedEffect(isActive, showPlayer) {
        if (isActive && showPlayer) {
            showControls.value = true
            controlsHideNonce.intValue += 1
        }
    }

    // Any key change cancels a pending delay. Showing, tapping, pausing or deactivating therefore
    // either restarts the 3.5 s countdown or stops it.
    LaunchedEffect(
        showControls.value,
        controlsHideNonce.intValue,
        isActive,
        isPlaying.value,
    ) {
        // Controls stay up while paused; they hide only when active, visible and playing.
        if (isActive && showControls.value && isPlaying.value) {
            delay(VIDEO_CONTROLS_AUTO_HIDE_MS)
            showControls.value = false
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // With no player there is nothing to render or control, so the rest of the content is
        // skipped.
        if (exoPlayer == null) {
            Box(Modifier.fillMaxSize().background(Color.Black))
            return@Box
        }

        // The factory runs once per view. `update` reapplies the touch settings on every
        // recomposition, so child views added by the player view later also pass taps through to
        // the Compose layer above.
        AndroidView(
            factory = { _ ->
                TouchPassthroughPlayerView(context).apply {
                    player = exoPlayer
                    useController = false
                    isClickable = false
                    isFocusable = false
                    setOnTouchListener { _, _ -> false }
                    // ZOOM fills the frame and crops the overflow; FIT shows the whole frame with
                    // bars.
                    resizeMode = if (crop) {
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    } else {
                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    // Also disable touch handling on all nested child views.
                    disableViewTouchHandling(this)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                // Compose-level guard: the AndroidView host does not consume pointer events.
                .pointerInteropFilter { false },
            update = { playerView ->
                disableViewTouchHandling(playerView)
                if (playerView.player !== exoPlayer) {
                    playerView.player = exoPlayer
                }
                playerView.useController = false
                playerView.isClickable = false
                playerView.isFocusable = false
                playerView.setOnTouchListener { _, _ -> false }
                val resize = if (crop) {
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                } else {
                    AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
                if (playerView.resizeMode != resize) {
                    playerView.resizeMode = resize
                }
            },
        )

        // Loading layer for network sources only; it fades out over 600 ms once the player reports
        // ready.
        if (currentSource.isNotEmpty() && currentSource.startsWith("http")) {
            AnimatedVisibility(
                visible = !showPlayer,
                exit = fadeOut(animationSpec = tween(600), targetAlpha = 0f)
            ) {
                Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
                    val vSize = actualVideoSize
                    if (thumbnailUrl != null && vSize != null) {
                        // With a 90° or 270° unapplied rotation, width and height swap: 1920×1080
                        // at 90° gives 1080/1920 = 0.5625, a portrait thumbnail.
                        val isRotated = vSize.unappliedRotationDegrees == 90 ||
                                vSize.unappliedRotationDegrees == 270
                        val aspectRatio = if (isRotated) {
                            vSize.height.toFloat() / vSize.width.toFloat()
                        } else {
                            vSize.width.toFloat() / vSize.height.toFloat()
                        }

                        AsyncImage(
                            model = thumbnailUrl,
                            contentDescription = null,
                            modifier = Modifier.aspectRatio(aspectRatio),
                            contentScale = ContentScale.Crop
                        )
                    }
                    CircularProgressIndicator(color = Color.White)
                }
            }
        }

        // Full-size tap catcher, added only when the video is shown and active. It sits above the
        // video and below the controls, so taps on the controls reach them first.
        if (isActive && showPlayer) {
            Box(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        detectTapGestures {
                            // Toggles the controls. Only a tap that shows them bumps the nonce;
                            // hiding needs no timer.
                            showControls.value = !showControls.value
                            if (showControls.value) {
                                bumpControlsAutoHide(controlsHideNonce)
                            }
                        }
                    },
            )
        }

        if (isActive) {
            // Controls need both the user-toggled flag and a revealed video, so they never appear
            // over the loading layer.
            val showSlider = showControls.value && showPlayer
            AnimatedVisibility(
                visible = showSlider,
                modifier = Modifier.align(Alignment.BottomCenter),
                // Fade with a slight vertical slide — faster in, slower out.
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = VIDEO_CONTROLS_FADE_IN_MS,
                        easing = FastOutSlowInEasing,
                    ),
                ) + slideInVertically(
                    animationSpec = tween(
                        durationMillis = VIDEO_CONTROLS_FADE_IN_MS,
                        easing = FastOutSlowInEasing,
                    ),
                    initialOffsetY = { it / 3 },
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = VIDEO_CONTROLS_FADE_OUT_MS,
                        easing = FastOutSlowInEasing,
                    ),
                ) + slideOutVertically(
                    animationSpec = tween(
                        durationMillis = VIDEO_CONTROLS_FADE_OUT_MS,
                        easing = FastOutSlowInEasing,
                    ),
                    targetOffsetY = { it / 3 },
                ),
            ) {
                // The slide offset of a third of the bar's height pairs with the fade. Every
                // interaction restarts the hide timer through the shared nonce.
                ExoPlayerControlsOverlay(
                    player = exoPlayer,
                    onInteraction = { bumpControlsAutoHide(controlsHideNonce) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
