package com.belvavan.backyapp.discovery

/**
 * Standard mDNS IPv4 multicast group and port.
 */
private const val MDNS_GROUP = "224.0.0.251"

private const val MDNS_PORT = 5353

private const val TAG = "MdnsSniffer"
