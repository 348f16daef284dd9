package com.dalbenor.books

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): MainActivity under Robolectric, the app's host here, against the stand-in API;
 * prints what the screen shows once the startup page has passed. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule(order = 0)
    val api = StubApiRule()

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitUntil(30_000) { app.onAllNodesWithText("Username or email").fetchSemanticsNodes().isNotEmpty() }
        println(app.onRoot().printToString())
    }
}
