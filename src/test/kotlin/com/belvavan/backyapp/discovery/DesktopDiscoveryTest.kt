/*
 * Checks that DesktopDiscovery.serviceTypeMatches ignores a trailing dot and letter case, rejects
 * a different service type, and gives false for a null type.
 */
package com.belvavan.backyapp.discovery

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DesktopDiscoveryTest {
    @Test
    fun serviceTypeMatchesWithOrWithoutTheTrailingDot() {
        assertTrue(DesktopDiscovery.serviceTypeMatches("_backy._tcp.", "_backy._tcp"))
        assertTrue(DesktopDiscovery.serviceTypeMatches("_BACKY._tcp", "_backy._tcp."))
        assertFalse(DesktopDiscovery.serviceTypeMatches("_http._tcp.", "_backy._tcp"))
        assertFalse(DesktopDiscovery.serviceTypeMatches(null, "_backy._tcp"))
    }
}
