/*
 * Reacts to system network events by refreshing the view model's internet and cellular flags and
 * restarting desktop discovery. A new network may also start remote signaling on the IO
 * dispatcher. On available and lost events it can kick the relay fallback loop and schedule remote
 * recovery; capability changes only refresh the two flags.
 */
package com.belvavan.backyapp.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.belvavan.backyapp.debug.AppDebugLogCollector
import com.belvavan.backyapp.remote.DesktopRemoteSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val TAG = "GalleryViewModel"

class GalleryViewModelNetworkCallback(
    private val viewModel: GalleryViewModel,
    private val context: Context,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        Log.d(TAG, "Network available, restarting discovery")
        AppDebugLogCollector.logNetworkAvailable()
        viewModel._hasInternet.value = viewModel.computeHasInternet()
        val caps = viewModel.connectivityManager.getNetworkCapabilities(network)
        // Cellular is true if either this network reports cellular transport or the view model's
        // own check does; for example, null caps with computeIsOnCellular true still gives true.
        val nowCellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true ||
            viewModel.computeIsOnCellular()
        // The old value is read before it is overwritten, so only a change from non-cellular to
        // cellular kicks the loop.
        val wasCellular = viewModel._isOnCellular.value
        viewModel._isOnCellular.value = nowCellular
        if (nowCellular && !wasCellular) {
            // Switched to cellular: kick the relay-only fallback loop.
            Log.i(TAG, "Network: switched to cellular — restarting discovery into relay-only mode")
            // trySend never suspends the callback; if the channel cannot take the element, this
            // kick is dropped.
            viewModel.remoteFallbackKick.trySend(Unit)
        }
        // Bootstrap remote signaling off the main thread.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            if (viewModel.shouldEnableRemoteBootstrap()) {
                val session = DesktopRemoteSession.getInstance(context)
                // A signaling-only connection is attempted only when signaling is not already
                // connected.
                if (!session.isSignalingConnected()) {
                    session.connectSignalingOnly(25L, true)
                }
            }
        }
        viewModel.restartDiscovery()
        // Recovery is scheduled only while the app is in the foreground and the device was not
        // dropped.
        if (viewModel._isInForeground.value && !viewModel._deviceWasDropped.value) {
            viewModel.scheduleRemoteRecoveryAfterForeground(true)
        }
    }

    override fun onLost(network: Network) {
        Log.d(TAG, "Network lost, restarting discovery")
        AppDebugLogCollector.logNetworkLost()
        viewModel._hasInternet.value = viewModel.computeHasInternet()
        viewModel._isOnCellular.value = viewModel.computeIsOnCellular()
        // Unlike onAvailable, this kicks whenever the state after the loss is cellular, not only
        // on a transition.
        if (viewModel._isOnCellular.value) {
            // Still on cellular — restart relay-only loop.
            viewModel.remoteFallbackKick.trySend(Unit)
        }
        viewModel.restartDiscovery()
        if (viewModel._isInForeground.value && !viewModel._deviceWasDropped.value) {
            viewModel.scheduleRemoteRecoveryAfterForeground(true)
        }
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // Refresh internet and cellular state on capability changes
        viewModel._hasInternet.value = viewModel.computeHasInternet()
        viewModel._isOnCellular.value = viewModel.computeIsOnCellular()
    }
}
