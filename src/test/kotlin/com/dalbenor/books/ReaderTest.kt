/*
 * End-to-end reader tests sign in, open book 101 and move through its chapters by clicking and
 * awaiting text on screen. They check two things the app leaves behind: the progress record the
 * server holds for alice, and the URL the app hands off for a subscription. The first test reads
 * until a locked chapter shows its teaser, then grants the book and expects the full text. The
 * second registers a 5-second fake media file so Robolectric's MediaPlayer can play chapter 1011.
 */
package com.dalbenor.books

import android.media.MediaPlayer
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class ReaderTest : AppHarness() {
    /**
     * Gives null until the server has stored a position for alice and book 101 in that mode (read
     * or listen). After that it gives the chapter id the app last saved.
     */
    private fun progress(mode: String) = server.progress("alice", 101, mode)?.optInt("chapter_id")

    @Test
    fun readsFreeChaptersAndShowsLockedOnesUntilGranted() {
        signIn()
        click("The Lantern Keeper")
        click("Read Now")
        await("The stairs counted one hundred and twelve steps.")
        click("Next")
        await("Behind a loose brick lay a bundle of letters.")
        click("Previous")
        await("The Lamp Room")
        click("Next")
        click("Next")
        await("The log for the night of the storm was missing a page. …")
        // The save happens in the background, so the test steps frames until chapter 1013 is
        // recorded instead of checking once.
        framesUntil { progress("read") == 1013 }
        click("View Subscription Plans")
        assertEquals("https://shop.example/membership/", openedUrl())

        // Granting makes every chapter of book 101 readable for alice. The test then reopens the
        // book, and the same third Next shows the rest of the text with no plan button.
        server.grantBook("alice", 101)
        click("←")
        click("Read Now")
        click("Next")
        click("Next")
        await("Someone had torn it out.")
        app.onNodeWithText("View Subscription Plans").assertDoesNotExist()
    }

    @Test
    fun playsAChapterAndKeepsTheListeningPosition() {
        signIn()
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("${server.baseUrl}/media/chapter-1011.wav"),
            ShadowMediaPlayer.MediaInfo(5_000, 0)
        )
        click("The Lantern Keeper")
        click("Listen Now")
        await("The Lamp Room")
        click("▶ Play Book")
        click("■ Stop")
        framesUntil { progress("listen") == 1011 }
        click("Next")
        await("The Storm Log")
        click("View Subscription Plans")
        assertEquals("https://shop.example/membership/", openedUrl())
        click("Read")
        await("The log for the night of the storm was missing a page. …")
    }
}
