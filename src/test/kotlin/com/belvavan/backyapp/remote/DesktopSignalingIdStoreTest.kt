/*
 * Checks that DesktopSignalingIdStore.save stores the id trimmed and that a later blank value
 * leaves that id in place, as read back through get.
 */
package com.belvavan.backyapp.remote

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DesktopSignalingIdStoreTest {
    @Test
    fun savedIdIsTrimmedAndBlankKeepsThePreviousOne() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        DesktopSignalingIdStore.save(context, "  backy-desktop-42 ")
        // A whitespace-only value, after which get must still return the trimmed first id.
        DesktopSignalingIdStore.save(context, "   ")
        assertEquals("backy-desktop-42", DesktopSignalingIdStore.get(context))
    }
}
