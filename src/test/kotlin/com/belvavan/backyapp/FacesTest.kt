/*
 * Checks face filtering, naming and merging through the Search tab, using face data written to the
 * test desktop before the activity starts. The people rule puts five files in the desktop's
 * default folder and writes a faces file with three unnamed persons, each listing the files they
 * appear in. It also sets the connected-once flag, and the chain runs it after the hosts and
 * before MainActivity. Each test goes through openSearchTab, which connects and waits until the
 * view model holds three people and a three-photo face shows. The test then acts on the screen and
 * checks both the view model and the nodes.
 */
package com.belvavan.backyapp

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.data.DeviceIdManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J16 face filter and J17 people: three people on the desktop (Ann, Bob, Cy) in five pictures of
 * the phone's Camera Roll folder; filtering, naming and merging run through the Search tab.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FacesTest {
    private val hosts = StandIns()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use asks ApplicationProvider for the application context.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext<Application>()

    private val people = object : ExternalResource() {
        override fun before() {
            val device = DeviceIdManager.getOrCreateDeviceId(context)
            // Membership set up below: person 1 is in ann, ann_bob and all3 (3 files), person 2 in
            // ann_bob, all3 and bob (3 files), and person 3 in all3 and cy (2 files).
            val files = listOf("ann.jpg", "ann_bob.jpg", "all3.jpg", "bob.jpg", "cy.jpg")
            // Each file gets its own jpeg index, from 1 for ann.jpg to 5 for cy.jpg.
            files.forEachIndexed { i, name -> hosts.desktop.putFile(device, "default", name, TestMedia.jpeg(i + 1)) }
            // Builds one person entry with an empty displayName, so every person starts unnamed.
            // Each file is given as a folder and filename pair in "default".
            fun person(id: Int, vararg names: String) =
                """{"globalPersonId":$id,"displayName":"","thumbPath":"p$id.jpg","files":[${names.joinToString(",") { """{"folder":"default","filename":"$it"}""" }}]}"""
            // Clusters are left empty, and only the persons list carries the faces.
            hosts.desktop.facesFile.writeText(
                """{"clusters":{},"persons":[${person(1, "ann.jpg", "ann_bob.jpg", "all3.jpg")},""" +
                    """${person(2, "ann_bob.jpg", "all3.jpg", "bob.jpg")},${person(3, "all3.jpg", "cy.jpg")}]}"""
            )
            // Writes the same flag as markConnectedOnce, so the app skips onboarding.
            context.getSharedPreferences("backy_has_connected_once", Context.MODE_PRIVATE)
                .edit().putBoolean("connected", true).commit()
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(people).around(compose)

    private val viewModel get() = compose.viewModel

    private fun connect() = compose.connectToStandIn(viewModel)

    /** Connects to the stand-in and opens the Search tab, whose landing lists the people. */
    private fun openSearchTab() {
        connect()
        // The Search tab is opened only after the app has found the desktop.
        compose.waitUntil(10_000) { viewModel.discoveredDesktop.value != null }
        compose.onNodeWithText("Search").performClick()
        // Waits for the model and then for the screen. "Face, 3 photos" matches persons 1 and 2
        // and not person 3, who has 2.
        compose.waitUntil(10_000) { viewModel.globalFaceClusters.value.size == 3 }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Face, 3 photos").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun twoFacesWithOnlyThemShowThePicturesOfExactlyThosePeople() {
        openSearchTab()
        // Ann (3 pictures, the lowest id) is the first face of the landing.
        compose.onAllNodesWithContentDescription("Face, 3 photos")[0].performClick()
        // Person 1 alone gives ann.jpg, ann_bob.jpg and all3.jpg, which makes 3 results.
        compose.waitUntil(10_000) { viewModel.searchResults.value.size == 3 }
        // The strip offers Bob first (most pictures); then "Only them".
        compose.onAllNodesWithContentDescription("Add face")[0].performClick()
        // Adding person 2 keeps only the files with both people: ann_bob.jpg and all3.jpg, so 2
        // results.
        compose.waitUntil(10_000) { viewModel.searchResults.value.size == 2 }
        compose.onNodeWithText("Only them").performClick()
        // "Only them" drops all3.jpg, which also holds person 3, and leaves 1 result.
        compose.waitUntil(10_000) { viewModel.searchResults.value.size == 1 }
        assertEquals(listOf("ann_bob.jpg"), viewModel.searchResults.value.map { it.displayName })
    }

    /** Opens the people screen ("more faces") and the action sheet of its first face (Ann). */
    private fun openSheetOfFirstFace() {
        compose.onAllNodesWithContentDescription("Face")[0].performTouchInput { longClick() }
        compose.onAllNodesWithContentDescription("Face")[0].performTouchInput { longClick() }
        // Rename appears only once the action sheet is open, so the callers can click it right
        // after.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Rename").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun namingAPersonShowsTheNewName() {
        openSearchTab()
        compose.onNodeWithContentDescription("More faces").performClick()
        openSheetOfFirstFace()
        compose.onNodeWithText("Rename").performClick()
        // The field is found by its Name label and its set-text action. Replacement drops any text
        // already in it.
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Ann")
        compose.onNodeWithText("Save").performClick()
        // Waits on the view model, so the rename has reached the people list before the sheet is
        // reopened.
        compose.waitUntil(10_000) { viewModel.globalFaceClusters.value.any { it.displayName == "Ann" } }
        openSheetOfFirstFace()
        compose.onNodeWithText("Rename").performClick()
        // Reopening Rename must show the field filled with the saved name.
        compose.onNode(hasSetTextAction() and hasText("Name") and hasText("Ann")).assertExists()
    }

    @Test
    fun mergingTwoPeopleLeavesOneThatTheMergedPeopleScreenListsAndUndoes() {
        openSearchTab()
        compose.onNodeWithContentDescription("More faces").performClick()
        // The people screen must list all three faces before the selection starts.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Face").fetchSemanticsNodes().size == 3 }
        // A long press selects Ann, a tap adds Bob; the merge button then asks first.
        compose.onAllNodesWithContentDescription("Face")[0].performTouchInput { longClick() }
        compose.onAllNodesWithContentDescription("Face")[1].performClick()
        compose.onNodeWithText("Merge selected", substring = true).performClick()
        compose.onNodeWithText("Merge").performClick()
        // Merging two of the three people leaves 2 in the model, and the screen must match.
        compose.waitUntil(10_000) { viewModel.globalFaceClusters.value.size == 2 }
        assertEquals(2, compose.onAllNodesWithContentDescription("Face").fetchSemanticsNodes().size)

        compose.onNodeWithContentDescription("View merged people").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Undo").fetchSemanticsNodes().isNotEmpty() }
        // Both merged people are listed as merged faces.
        assertEquals(2, compose.onAllNodesWithContentDescription("Merged face").fetchSemanticsNodes().size)
        compose.onNodeWithText("Undo").performClick()
        // After the first Undo, the last node labelled Undo is clicked. The waits below require an
        // empty merged list and three people again.
        compose.onAllNodesWithText("Undo").onLast().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("No merged people.").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { viewModel.globalFaceClusters.value.size == 3 }
    }
}
