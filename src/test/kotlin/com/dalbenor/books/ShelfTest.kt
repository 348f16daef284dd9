/*
 * UI tests of the signed-in shelf cover several screens. They check the category headings and
 * catalog titles, and a My Library tab that shows only the book granted to alice. They also check
 * recovery through Retry after the server stops, the account link and sign-out, and the book and
 * product detail screens. Outbound links are checked through openedUrl.
 */
package com.dalbenor.books

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class ShelfTest : AppHarness() {
    @Test
    fun tabsListBooksByCategoryAndMyLibraryOnlyWhatIsOwned() {
        server.grantBook("alice", 103)
        signIn()
        listOf("Fiction", "The Lantern Keeper", "Morning at Alder Bay", "History", "Extras", "Field Notes Journal")
            .forEach { await(it) }
        click("My Library")
        // gone waits until the catalog-only title leaves the screen, so the checks after it see
        // the library list.
        gone("The Lantern Keeper")
        await("Salt and Stone")
        app.onNodeWithText("History").assertExists()
        app.onNodeWithText("The Lantern Keeper").assertDoesNotExist()
    }

    @Test
    fun retryLoadsAgainAfterAFailedLoad() {
        signIn()
        // With the server stopped, the library load fails and the screen offers Retry instead of
        // any server message.
        server.stop()
        click("My Library")
        await("Retry")
        app.onNodeWithText("Sign in to see your library.").assertDoesNotExist()
        api.startAgain()
        click("Retry")
        // This is the message the server sends when a library request carries no token it knows,
        // so Retry has reached the restarted server.
        await("Sign in to see your library.")
    }

    @Test
    fun accountOpensItsPageAndSignOutReturnsToLogin() {
        signIn()
        click("Account")
        assertEquals(AppConfig.ACCOUNT_URL, openedUrl())
        click("Sign out")
        await("Username or email")
    }

    @Test
    fun bookDetailsShowTheBookAndItsBuyLink() {
        signIn()
        click("The Lantern Keeper")
        await("Book details")
        await("A keeper of a northern lighthouse finds letters hidden in the lamp room.")
        app.onNodeWithText("4 chapters · 2 with audio").assertExists()
        // Index 1 selects the second node with this text.
        app.onAllNodesWithText("Buy on Amazon")[1].performClick()
        assertEquals("https://shop.example/buy/the-lantern-keeper", openedUrl())
        click("←")
        await("My Library")
    }

    @Test
    fun itemWithoutABookOpensTheBookScreenAndReadMore() {
        signIn()
        click("Field Notes Journal")
        await("A lined notebook for reading notes, sold in print only.")
        app.onNodeWithText("Book").assertExists()
        click("Read More")
        assertEquals("https://shop.example/product/field-notes-journal/", openedUrl())
    }
}
