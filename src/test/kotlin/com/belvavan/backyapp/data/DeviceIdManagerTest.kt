/*
 * Checks that DeviceIdManager gives an eight-character lowercase hex id and returns the same id on
 * later calls, even after the legacy shared preference is overwritten. It also checks that
 * regenerate leads to a different id.
 */
package com.belvavan.backyapp.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceIdManagerTest {
    @Test
    fun deviceIdIsEightHexCharsStableAcrossCallsAndRegenerable() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val id = DeviceIdManager.getOrCreateDeviceId(context)
        // The id is passed as the assertion message, so a failing match shows the value that was
        // produced.
        assertTrue(id, id.matches(Regex("[0-9a-f]{8}")))
        assertEquals(id, DeviceIdManager.getOrCreateDeviceId(context))
        // Room is the source of truth; the legacy prefs only mirror it.
        context.getSharedPreferences("backy_device", 0).edit().putString("device_id", "ffffffff").commit()
        assertEquals(id, DeviceIdManager.getOrCreateDeviceId(context))

        DeviceIdManager.regenerate(context)
        val next = DeviceIdManager.getOrCreateDeviceId(context)
        assertTrue(next, next.matches(Regex("[0-9a-f]{8}")))
        // Distinctness is the only property checked for the regenerated id beyond its format.
        assertNotEquals(id, next)
    }
}
