/*
 * Drives sign-in end to end through the UI against RvrhStubServer. The tests cover refusals
 * followed by success, the same guest identity across two launches, and the register link.
 */
package com.dalbenor.books

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dalbenor.books.data.GuestIdentityStore
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppHarness() {
    @Test
    fun signInShowsRefusalsThenReachesLibrary() {
        start()
        app.onNodeWithText("Username or email").performTextInput("alice@mail.example")
        click("Sign in")
        // The text shown is the message of the exception the failed sign-in threw, which
        // LoginScreen displays.
        await("Password is required.")
        app.onNodeWithText("Password").performTextInput("wrong")
        click("Sign in")
        await("Invalid username or password.")
        // Replaces the wrong password instead of appending to it.
        app.onNodeWithText("Password").performTextReplacement("lantern-42")
        click("Sign in")
        await("My Library")
    }

    @Test
    fun guestIsTheSameGuestOnTheNextStart() {
        start()
        click("Continue as Guest")
        await("My Library")
        // Reads the same SharedPreferences key the app stored during the first guest sign-in.
        val key = GuestIdentityStore(ApplicationProvider.getApplicationContext()).getOrCreateGuestKey()
        // Grants book 103 to the guest name built from "guest-" plus the key's first eight
        // characters.
        server.grantBook("guest-" + key.take(8), 103)
        // Closing the activity keeps the app's SharedPreferences, so the second guest sign-in must
        // reuse the stored key.
        scenario.close()
        start()
        click("Continue as Guest")
        await("My Library")
        click("My Library")
        // Waits for the Books tab's listing to give way before expecting the granted book, which
        // shows under My Library only if the guest identity carried over.
        gone("The Lantern Keeper")
        await("Salt and Stone")
    }

    @Test
    fun createAccountOpensTheRegisterPage() {
        start()
        click("Create account")
        // openedUrl reads the data of the intent that the Create account button started.
        assertEquals(AppConfig.REGISTER_URL, openedUrl())
    }
}
