/*
 * Pairs a signaling connect attempt's success flag with a message.
 */
package com.belvavan.backyapp.remote

data class SignalingConnectResult(val ok: Boolean, val message: String)
