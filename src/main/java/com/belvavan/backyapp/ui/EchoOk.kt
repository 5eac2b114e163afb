/*
 * Reports the result of a relay echo ping, with any thrown exception turned into false.
 */
package com.belvavan.backyapp.ui

suspend fun GalleryViewModel.echoOk(): Boolean =
    try { signalingSession.relayEchoPing(8_000L) } catch (e: Exception) { false }
