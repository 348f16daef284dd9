/*
 * Launches the app through AppHarness and prints the semantics tree of the first screen after the
 * splash. It passes as long as the login field appears.
 */
package com.dalbenor.books

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/**
 * The start (README): MainActivity under Robolectric, the app's host here, against the stand-in API;
 * prints what the screen shows once the startup page has passed. Not one of the tests.
 */
class AppLauncher : AppHarness() {
    @Test
    fun run() {
        start()
        // The printed tree lists every node's text and semantics on the sign-in screen.
        println(app.onRoot().printToString())
    }
}
