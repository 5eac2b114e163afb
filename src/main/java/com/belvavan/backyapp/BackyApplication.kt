/*
 * Sets up process-wide services when the app starts and serves a shared Coil image loader.
 * onCreate installs the crash handler first, so failures in the later startup steps are recorded.
 * It then initializes BackyHttp, enqueues the mobile registration and, only when a stored
 * preference flag says so, connects signaling on a worker thread. Memory pressure clears the
 * thumbnail cache and the Coil memory cache, and attachBaseContext forces an English locale on the
 * app's context.
 */
package com.belvavan.backyapp

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.AtomicFile
import android.util.Log
import coil.ImageLoader
import com.belvavan.backyapp.image.VideoThumbnailCache
import com.belvavan.backyapp.remote.BackofficeMobileRegister
import com.belvavan.backyapp.remote.BackyHttp
import com.belvavan.backyapp.remote.DesktopRemoteSession
import java.io.File
import java.io.PrintWriter
import java.util.Locale
import kotlin.system.exitProcess

class BackyApplication : Application(), coil.ImageLoaderFactory {

    /**
     * Built once, on first access, so every Coil request shares one loader and one memory cache,
     * and BackyHttp.client is only read at that moment.
     */
    private val imageLoader: ImageLoader by lazy {
        ImageLoader.Builder(this)
            .crossfade(false)
            .okHttpClient(BackyHttp.client)
            .build()
    }

    override fun newImageLoader(): ImageLoader = imageLoader

    fun clearCoilMemoryCache() {
        // Coil's memory cache is nullable, so the safe call does nothing when the loader has none.
        imageLoader.memoryCache?.clear()
    }

    /** When RAM pressure hits, drop thumbnail bitmaps + Coil memory cache. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only levels at or above moderate (moderate and complete) clear the caches, while the
        // lower running, UI-hidden and background levels keep them.
        if (level >= TRIM_MEMORY_MODERATE) {
            VideoThumbnailCache.evictAll()
            clearCoilMemoryCache()
        }
    }

    override fun onCreate() {
        super.onCreate()
        installCrashHandler()
        BackyHttp.init(this)
        BackofficeMobileRegister.enqueueOnProcessStart(this)
        // Signaling is only started at launch once the user has connected on this install.
        val hasRunSignalingOnce = getSharedPreferences(PREFS_HAS_CONNECTED_ONCE, MODE_PRIVATE)
            .getBoolean(PREFS_KEY_CONNECTED, false)
        // A missing preference file or key reads as false, so a fresh install skips signaling.
        if (hasRunSignalingOnce) {
            startRenderSignalingInBackground()
        } else {
            Log.i("BackySignaling", "startup signaling skipped: hasConnectedOnce=false")
        }
    }

    /**
     * Writes uncaught exceptions to `last-crash.txt` in [Context.getNoBackupFilesDir], hands them on
     * to the previous handler and then kills the process.
     */
    private fun installCrashHandler() {
        // Captured before it is replaced so that FatalExceptionHandler can chain to it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(
            FatalExceptionHandler(
                previousHandler = previous,
                recordCrash = { thread, throwable ->
                    Log.e("Backy", "Uncaught exception on ${thread.name}", throwable)
                    val atomic = AtomicFile(File(noBackupFilesDir, "last-crash.txt"))
                    val out = atomic.startWrite()
                    try {
                        val writer = PrintWriter(out)
                        writer.println("Backy ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                        writer.println("Time: ${System.currentTimeMillis()}; thread: ${thread.name}")
                        throwable.printStackTrace(writer)
                        writer.flush()
                        // PrintWriter swallows IOExceptions, so checkError is the only signal of a
                        // failed write. The IllegalStateException from check is routed to
                        // failWrite.
                        check(!writer.checkError()) { "Could not write crash report" }
                        atomic.finishWrite(out)
                    } catch (t: Throwable) {
                        atomic.failWrite(out)
                        // Rethrown to FatalExceptionHandler, which ignores it and still chains and
                        // terminates.
                        throw t
                    }
                },
                terminate = {
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid())
                    } finally {
                        // If killProcess returns or throws, exitProcess still ends the process.
                        exitProcess(10)
                    }
                },
            )
        )
    }

    /**
     * Connects signaling on a background thread after a short delay; dev builds show the result in a toast.
     */
    private fun startRenderSignalingInBackground() {
        val app = this
        Thread({
            try {
                // The wait runs on this worker thread, so onCreate has already returned.
                Thread.sleep(800)
                val session = DesktopRemoteSession.getInstance(app)
                Log.i(
                    "BackySignaling",
                    "startup (flavor=${BuildConfig.FLAVOR}, isDev=${BuildConfig.IS_DEV}) — connectSignalingOnly…",
                )
                val result = session.connectSignalingOnly(45L)
                Log.i(
                    "BackySignaling",
                    "startup result ok=${result.ok} msg=${result.message} " +
                        "deviceId=${session.signalingDeviceId()}",
                )
                if (BuildConfig.IS_DEV) {
                    // Toasts need a Looper thread, so the toast is posted to the main thread.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        val text = if (result.ok) {
                            "App: Render ${result.message}"
                        } else {
                            "App: Render FAIL ${result.message}"
                        }
                        // For example, a 400-character text is cut to 377 characters plus the
                        // ellipsis.
                        val shown = if (text.length > 380) text.take(377) + "…" else text
                        android.widget.Toast.makeText(app, shown, android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Log.e("BackySignaling", "startup register failed", e)
                if (BuildConfig.IS_DEV) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        val text = "App: exception ${e.javaClass.simpleName}: ${e.message}"
                        android.widget.Toast.makeText(app, text, android.widget.Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, "BackyRenderStartup").start()
    }

    override fun attachBaseContext(base: Context) {
        // The current configuration is copied so that only the locale differs from the device
        // settings.
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.ENGLISH)
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    companion object {
        private const val PREFS_HAS_CONNECTED_ONCE = "backy_has_connected_once"
        private const val PREFS_KEY_CONNECTED = "connected"
    }
}
