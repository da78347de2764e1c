/*
 * Gives each UI test its own XtreamStubServer and the real MainActivity, plus helpers that drive
 * Compose the way a user would. The server starts before each test and stops after it. A test must
 * call launch before pressBack, and must call saveCredentials before launch if it should open
 * already signed in. The waiting helpers poll the Compose tree and also advance Robolectric's main
 * looper, because work posted there only runs when the test moves it on.
 */
package com.personal.auroraiptv

import android.app.Application
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.personal.auroraiptv.data.models.Credentials
import com.personal.auroraiptv.data.repository.RepositoryProvider
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.XtreamStubServer

/** Runs the real MainActivity against the IPTV server stand-in from stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * This rule is empty because ActivityScenario in launch supplies the activity, so the rule
     * only finds and drives nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    protected lateinit var server: XtreamStubServer
    private var scenario: ActivityScenario<MainActivity>? = null
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected val repository get() = RepositoryProvider.get(app)

    @Before
    fun startServer() {
        server = XtreamStubServer.start(0)
    }

    @After
    fun stopAll() {
        // The activity is closed before the server stops; scenario is still null if the test never
        // called launch.
        scenario?.close()
        server.stop()
    }

    protected fun launch() {
        // Closing any earlier scenario lets a test relaunch a fresh activity against the same
        // server and stored data, as the guide cache test does.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    protected fun pressBack() {
        // Requires launch to have run first; the !! throws otherwise.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    protected fun saveCredentials() {
        // Writes the credentials the server accepts straight into the local store, so a launch
        // after this starts signed in, which openGuide relies on.
        repository.localStore.saveCredentials(
            Credentials(server.url(), XtreamStubServer.USERNAME, XtreamStubServer.PASSWORD)
        )
    }

    protected fun signIn(
        serverUrl: String = server.url(),
        username: String = XtreamStubServer.USERNAME,
        password: String = XtreamStubServer.PASSWORD,
    ) {
        // Each field is found by its label text, and performTextInput adds to whatever the field
        // already holds.
        compose.onNodeWithText("Server URL").performTextInput(serverUrl)
        compose.onNodeWithText("Username").performTextInput(username)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Connect").performClick()
    }

    /** Waits until a node with this text (or text containing it) is on screen. */
    protected fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) {
        // Each poll advances the looper first, so posted UI work and delayed callbacks run before
        // the tree is checked.
        compose.waitUntil(timeoutMillis) {
            idleMainLooper()
            compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    /** Runs the main looper's due work and moves its clock on a little, as time passes on a device. */
    protected fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    protected fun click(text: String, substring: Boolean = false) {
        waitForText(text, substring)
        // Prefers a clickable node with the text and falls back to any node with it when none is
        // clickable; the first match in tree order gets the click.
        val clickable = compose.onAllNodes(hasText(text, substring = substring) and hasClickAction())
        val nodes = if (clickable.fetchSemanticsNodes().isEmpty()) compose.onAllNodes(hasText(text, substring = substring)) else clickable
        nodes[0].performClick()
    }

    /** Every text and content description on screen, in layout order. */
    protected fun screenTexts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            // For each node it takes the editable text, then the text, then the content
            // description, and then walks the children depth first.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { out += it }
            node.children.forEach(::walk)
        }
        // The unmerged tree keeps each child's text separate instead of folding it into a
        // clickable parent.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out.filter { it.isNotBlank() }
    }
}
