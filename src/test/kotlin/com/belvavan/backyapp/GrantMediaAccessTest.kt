/*
 * Checks the media-access prompt end to end under Robolectric: tapping the permission screen's
 * button must request exactly the image and video read permissions, and once they are granted the
 * main screen must replace that screen. Robolectric records the request instead of showing a
 * system dialog, so the test grants the permissions itself and hands the activity the result.
 */
package com.belvavan.backyapp

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1: the permission screen asks for media access; once granted the main screen comes up. */
@RunWith(RobolectricTestRunner::class)
class GrantMediaAccessTest {
    /**
     * Not annotated as a rule itself; it runs only as the inner link of the chain below.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer StandIns rule starts before the activity launches and ends after it closes, so its
     * settings are in place for the whole launch.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandIns(grantMediaAccess = false)).around(compose)

    @Test
    fun grantingAccessShowsTheMainScreen() {
        compose.onNodeWithText("אפשר גישה").assertIsDisplayed().performClick()
        compose.waitForIdle()
        val activity = compose.activity
        // The most recent request Robolectric recorded from this activity; nothing is granted yet.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO),
            request.requestedPermissions.toList(),
        )
        // The shadow application is granted the permissions first, so any later permission check
        // sees them as held.
        shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // Robolectric does not call this callback itself, so the test passes the recorded request
        // code and one PERMISSION_GRANTED per requested permission (two here).
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        compose.waitForIdle()
        compose.onNodeWithText("אפשר גישה").assertDoesNotExist()
        compose.onNodeWithText("Back up to your computer").assertIsDisplayed()
    }
}
