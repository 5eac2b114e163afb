/*
 * Tells whether a logged UDP packet was received or sent.
 */
package com.belvavan.backyapp.debug

enum class UdpDirection { INCOMING, OUTGOING }
