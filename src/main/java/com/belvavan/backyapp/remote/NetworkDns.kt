package com.belvavan.backyapp.remote

import android.net.Network

import java.net.InetAddress

import okhttp3.Dns

/**
 * Resolves hostnames on the given [Network] instead of the default route.
 */
class NetworkDns(private val network: Network) : Dns {
    /**
     * Lookups resolve through this Network, not the process's default route.
     */
    override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
}
