/*
 * Makes a DisposableEffect body whose only work is stopping the given sniffer once the effect is
 * disposed.
 */
package com.belvavan.backyapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.belvavan.backyapp.discovery.MdnsSniffer

private fun NetworkScreenSnifferDisposable(
    sniffer: MdnsSniffer
): DisposableEffectScope.() -> DisposableEffectResult {
    return { onDispose { sniffer.stop() } }
}
