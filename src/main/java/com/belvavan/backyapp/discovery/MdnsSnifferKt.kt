package com.belvavan.backyapp.discovery

/**
 * Standard mDNS IPv4 multicast group and port.
 */
internal const val MDNS_GROUP = "224.0.0.251"

internal const val MDNS_PORT = 5353

internal const val TAG = "MdnsSniffer"
