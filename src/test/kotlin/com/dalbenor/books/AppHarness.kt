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
    lateinit var server: RvrhStubServer

    override fun before() {
        server = RvrhStubServer().start()
        System.setProperty("rvrh.baseUrl", server.baseUrl)
    }

    override fun after() {
        System.clearProperty("rvrh.baseUrl")
        server.stop()
    }

    /** After server.stop(): a new stand-in on the same port, without the old one's sessions. */
    fun startAgain() {
        server = RvrhStubServer().start(server.baseUrl.substringAfterLast(':').toInt())
    }
}

/** Starts MainActivity under Robolectric against the stand-in API, as a user would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
abstract class AppHarness {
    @get:Rule(order = 0)
    val api = StubApiRule()

    @get:Rule(order = 1)
    val app = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val server: RvrhStubServer get() = api.server

    fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        await("Username or email")
    }

    fun await(text: String) =
        app.waitUntil(20_000) { app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        await(text)
        app.onNodeWithText(text).performClick()
    }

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
        scenario.onActivity { url = shadowOf(it).nextStartedActivity?.dataString }
        return url
    }
}
