/*
 * Drives the real MainActivity under Robolectric against an RvrhStubServer on this machine.
 * StubApiRule (rule order 0) starts the server and sets rvrh.baseUrl before the compose rule
 * (order 1), so the client the app builds at launch uses that server. AppHarness launches the
 * activity with the compose clock paused. Its helpers advance frames one at a time until text
 * appears or disappears, then click by text. Subclasses call start or signIn first, then use the
 * other helpers.
 */
package com.dalbenor.books

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rvrh.stub.RvrhStubServer

/** Runs the stand-in API on this machine and points the app's client at it (rvrh.baseUrl). */
class StubApiRule : ExternalResource() {
    /**
     * Replaced by startAgain, so server always means the currently running instance.
     */
    lateinit var server: RvrhStubServer

    override fun before() {
        server = RvrhStubServer().start()
        // Must be set before the activity launches, because RvrhApiClient reads it as a default
        // constructor argument.
        System.setProperty("rvrh.baseUrl", server.baseUrl)
    }

    override fun after() {
        // Cleared so later tests in the same JVM do not inherit this server's address.
        System.clearProperty("rvrh.baseUrl")
        server.stop()
    }

    /** After server.stop(): a new stand-in on the same port, without the old one's sessions. */
    fun startAgain() {
        // The port is the text after the last colon of baseUrl, so a base ending ":8123" restarts
        // on 8123.
        server = RvrhStubServer().start(server.baseUrl.substringAfterLast(':').toInt())
    }
}

/** Starts MainActivity under Robolectric against the stand-in API, as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
abstract class AppHarness {
    /**
     * The lower order is the outer rule: the server is up before the compose rule starts and is
     * stopped after it ends.
     */
    @get:Rule(order = 0)
    val api = StubApiRule()

    @get:Rule(order = 1)
    val app = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val server: RvrhStubServer get() = api.server

    /**
     * The login field appearing means the splash has passed.
     */
    fun start() {
        launch()
        await("Username or email")
    }

    /** Frames come only from the test's thread, not from an IO thread that an effect waited on. */
    fun launch() {
        // Must be set before the launch so no frame runs unobserved.
        app.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Each pass advances one frame, then sleeps 5 ms so IO work the effects are waiting on can
     * finish. It fails with "Timed out" after 60 s.
     */
    fun framesUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            app.mainClock.advanceTimeByFrame()
            Thread.sleep(5)
        }
    }

    /**
     * Matches text as a substring. gone matches the exact text only.
     */
    fun await(text: String) =
        framesUntil { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun gone(text: String) = framesUntil { app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * onNodeWithText needs exactly one match. The click fails if the text appears on more than one
     * node.
     */
    fun click(text: String) {
        await(text)
        app.onNodeWithText(text).performClick()
    }

    /**
     * Signed in counts as the library's My Library tab being visible.
     */
    fun signIn(login: String = "alice", password: String = "lantern-42") {
        start()
        app.onNodeWithText("Username or email").performTextInput(login)
        app.onNodeWithText("Password").performTextInput(password)
        click("Sign in")
        await("My Library")
    }

    /** The URL that the app last handed to another app to view. */
    fun openedUrl(): String? {
        var url: String? = null
        // Robolectric's nextStartedActivity takes the intent off its queue, so a second call sees
        // the next started activity or null.
        scenario.onActivity { url = shadowOf(it).nextStartedActivity?.dataString }
        return url
    }
}
