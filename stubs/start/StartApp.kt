/*
 * The start: plays the host's part for one run of the app on this machine. It starts the
 * stand-ins of stubs/ (the desktop on 127.0.0.1:8765, the signaling server and back-office, Google
 * Drive with the desktop's side of it) and points the app's run-time URL settings at them, grants the media permissions as the system
 * would, launches the app the way Robolectric launches one (BackyApplication and MainActivity from
 * the manifest), gives the desktop's address as a user does (menu, Settings, 127.0.0.1, Connect),
 * lets the main screen come up, prints the texts on screen and saves a screenshot to
 * target/start-screen.png. Run it with README's start command.
 */
package stubs.start

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.belvavan.backyapp.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.desktop.DesktopStandIn
import stubs.drive.DesktopDriveAgent
import stubs.drive.DriveStandIn
import stubs.signaling.SignalingStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val desktop = DesktopStandIn(File("target/start/desktop").apply { mkdirs() })
    private val signaling = SignalingStandIn(desktop)
    private val drive = DriveStandIn()
    private val driveAgent = DesktopDriveAgent(drive, desktop, com.belvavan.backyapp.BuildConfig.IS_DEV)

    /** Stand-ins first, then the app: the compose rule launches MainActivity inside this rule. */
    private val hosts = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                desktop.start()
                signaling.start()
                System.setProperty("backy.officeUrl", signaling.officeBaseUrl)
                System.setProperty("backy.signalingWsUrl", signaling.wsUrl)
                System.setProperty("backy.signalingHttpUrl", signaling.httpsBaseUrl)
                drive.start()
                System.setProperty("backy.driveRootUrl", drive.rootUrl)
                driveAgent.start()
                shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
                )
                try {
                    base.evaluate()
                } finally {
                    driveAgent.stop()
                    drive.stop()
                    signaling.stop()
                    desktop.stop()
                }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hosts).around(compose)

    @Test
    fun start() {
        compose.waitForIdle()
        // The desktop's address, as a user gives it: off the onboarding page (its menu is off),
        // menu, Settings, the IP, Connect; onboarding's end brings the main screen's tutorial,
        // then the first connection is celebrated once.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("127.0.0.1")
        compose.onNodeWithText("Connect").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Next").fetchSemanticsNodes().isNotEmpty() }
        while (compose.onAllNodesWithText("Next").fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Let's go").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Let's go").performClick()
        Thread.sleep(2_000)
        compose.waitForIdle()
        println("Texts on screen:")
        compose.onAllNodesTexts().forEach { println("  $it") }
        // The window's views drawn into a bitmap (Robolectric's native graphics).
        val root = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start-screen.png")
    }

    private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesTexts(): List<String> =
        onAllNodes(androidx.compose.ui.test.SemanticsMatcher("any") { true }, useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
}
