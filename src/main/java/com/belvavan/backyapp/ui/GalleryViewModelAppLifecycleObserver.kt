/*
 * Ties the gallery view model to app foreground and background transitions. On stop it either
 * keeps offline-cache prefetch alive through a foreground service or pauses it. It then either
 * cuts all connections at once or launches an idle-timer job. On start it cancels that timer,
 * resumes paused prefetch, restarts discovery if connections were cut, and stops both foreground
 * services. The two callbacks share state through the view model's job fields and atomic flags.
 */
package com.belvavan.backyapp.ui

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.ConfigurationChangeGuard
import com.belvavan.backyapp.OfflineCacheForegroundService
import com.belvavan.backyapp.RemoteConnectionForegroundService
import com.belvavan.backyapp.discovery.DesktopLinkKind
import com.belvavan.backyapp.discovery.DiscoveredServer
import com.belvavan.backyapp.remote.BackofficeMobileRegister
import com.belvavan.backyapp.remote.BackyHttp
import kotlinx.coroutines.launch

class GalleryViewModelAppLifecycleObserver internal constructor(
    private val viewModel: GalleryViewModel,
) : DefaultLifecycleObserver {

    override fun onStart(owner: LifecycleOwner) {
        // Cancels the idle timer launched in onStop so the disconnect does not fire while the app
        // is visible.
        viewModel.backgroundIdleJob?.cancel()
        viewModel.backgroundIdleJob = null
        viewModel.resumeOfflineCachePrefetchIfPaused()
        // getAndSet clears the flag in the same step, so discovery and remote fallback restart
        // once per cut rather than on every start.
        if (viewModel.idleCutoffFired.getAndSet(false)) {
            viewModel.restartDiscovery()
            viewModel.startRemoteFallbackWhenNoLanDesktop()
        }
        viewModel._isInForeground.value = true
        viewModel.healthWake.trySend(Unit)
        // True only if onStop ran since the last start, letting recovery tell a return from
        // background apart from a start with no preceding stop.
        val wasBackground = viewModel.resumeFromBackgroundPending.getAndSet(false)
        viewModel.scheduleRemoteRecoveryAfterForeground(wasBackground)
        RemoteConnectionForegroundService.stop(viewModel.context)
        OfflineCacheForegroundService.stop(viewModel.context)
        BackofficeMobileRegister.enqueueOnProcessStart(viewModel.context.applicationContext as Application)
    }

    override fun onStop(owner: LifecycleOwner) {
        // Stops during a configuration change are ignored, so nothing is paused, started or cut.
        if (ConfigurationChangeGuard.isChangingConfigurations) return
        viewModel._isInForeground.value = false
        val uiPrefs = viewModel.context.getSharedPreferences("backy_ui", Context.MODE_PRIVATE)
        val limitBg = uiPrefs.getBoolean("limit_background_usage", false)
        val idleCutoffMinutes = uiPrefs.getInt("background_idle_cutoff_min", GalleryViewModel.backgroundIdleCutoffMinutes)
        // Background work needs both that the user has not limited background use and that the
        // offline cache allows it.
        val allowBg =
            !limitBg && viewModel.offlineCacheRepository.isAllowBackground
        if (allowBg && viewModel.offlineCacheRepository.isEnabled && viewModel.isOnLanForOfflineCache()) {
            val prefetchRunning = viewModel.offlineCachePrefetchJob?.isActive == true
            // The foreground service starts only when prefetch is running or items are queued;
            // otherwise prefetch is paused.
            if (prefetchRunning || viewModel.offlineCacheRepository.queueSize() > 0) {
                OfflineCacheForegroundService.start(viewModel.context)
            } else {
                viewModel.pauseOfflineCachePrefetchForBackground()
            }
        } else {
            viewModel.pauseOfflineCachePrefetchForBackground()
        }
        viewModel.resumeFromBackgroundPending.set(true)
        viewModel.backgroundIdleJob?.cancel()
        // Limit mode skips the idle timer. It cancels the fallback and discovery jobs, drops the
        // relay session, disconnects signaling and clears the desktop. It also sets the flag that
        // makes the next onStart restart discovery.
        if (limitBg) {
            viewModel.backgroundIdleJob = null
            viewModel.remoteFallbackJob?.cancel()
            viewModel.remoteFallbackJob = null
            viewModel.discoveryJob?.cancel()
            viewModel.discoveryJob = null
            BackyHttp.relaySession = null
            viewModel.signalingSession.disconnectForBackground()
            viewModel._discoveredDesktop.value = null
            viewModel.idleCutoffFired.set(true)
            Log.i("GalleryViewModel", "Limit background usage: connections cut immediately on stop")
            return
        }
        val desktop: DiscoveredServer? = viewModel._discoveredDesktop.value
        // Only a desktop reached over a link other than UDP LAN starts the remote connection
        // service; onStart stops it again.
        if (desktop != null && desktop.linkKind != DesktopLinkKind.UdpLan) {
            RemoteConnectionForegroundService.start(viewModel.context)
        }
        // The job is stored so the next onStart or onStop can cancel it before the cutoff elapses.
        viewModel.backgroundIdleJob =
            viewModel.viewModelScope.launch {
                viewModel.disconnectAfterIdle(idleCutoffMinutes)
            }
    }
}
