/*
 * Each test points a real RvrhApiClient at a local JDK HttpServer. The test swaps the server's
 * canned status and body between calls and then reads back what the client sent. FakeApi keeps
 * only the last request, so an assertion about a request must follow the call that made it. Where
 * a test must prove that no call was made, it sets api.request to null beforehand. runBlocking
 * runs the suspend service methods inline, and the Robolectric runner supplies the application
 * context that GuestIdentityStore and StartupMediaService need.
 */
package com.dalbenor.books

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.dalbenor.books.auth.AuthSession
import com.dalbenor.books.auth.AuthenticationService
import com.dalbenor.books.auth.SessionStore
import com.dalbenor.books.books.BookCategory
import com.dalbenor.books.books.BookItem
import com.dalbenor.books.books.BooksService
import com.dalbenor.books.data.GuestIdentityStore
import com.dalbenor.books.network.RvrhApiClient
import com.dalbenor.books.reader.BookDetailData
import com.dalbenor.books.reader.ChapterListItem
import com.dalbenor.books.reader.ReaderService
import com.dalbenor.books.startup.StartupMediaService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the auth, books, reader and startup services and of openBook/openListener, on a fake API. */
@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {
    /** Answers [reply] (status to body); records the last request ("METHOD path"), Authorization and body. */
    private class FakeApi {
        @Volatile var reply = 200 to "{}"
        @Volatile var request: String? = null
        @Volatile var auth: String? = null
        @Volatile var sent = ""
        /**
         * Port 0 lets the system choose a free port, which is read back through server.address
         * when the client is built.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The handler records the exchange before it answers, so the fields are already set
            // when the client receives its response.
            createContext("/") { ex ->
                request = "${ex.requestMethod} ${ex.requestURI}"
                auth = ex.requestHeaders.getFirst("Authorization")
                sent = ex.requestBody.readBytes().decodeToString()
                val bytes = reply.second.toByteArray()
                // The declared length is the byte count of the body, not its character count.
                ex.sendResponseHeaders(reply.first, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val client = RvrhApiClient("http://127.0.0.1:${server.address.port}")
        /**
         * A delay of 0 closes the server at once without waiting for open exchanges.
         */
        fun stop() = server.stop(0)
    }

    private val api = FakeApi()
    private val signedIn = AuthSession(signedIn = true, accessToken = "tok")
    /**
     * openBook with this item asks for books/2/chapters, so its second value is the book id that
     * chapter requests use.
     */
    private val book = BookItem(1, 2, 3, true, "T", "T", "", "", "", "", "", "", "", false, 0, 0)

    @After fun stopApi() = api.stop()

    @Test fun loginRefusesBadRepliesAndKeepsThePreviousSession() = runBlocking<Unit> {
        val sessions = SessionStore().apply { set(signedIn) }
        val auth = AuthenticationService(api.client, GuestIdentityStore(ApplicationProvider.getApplicationContext()), sessions)
        // A password of only a space fails before any request is sent, as the null api.request
        // below shows. The cast makes the test fail if no exception is thrown or if one of another
        // type is thrown.
        val blank = runCatching { auth.login("alice", " ") }.exceptionOrNull() as IllegalArgumentException
        assertEquals("Password is required.", blank.message)
        assertNull(api.request)
        listOf(
            401 to """{"message":"Top","data":{"message":"Inner"}}""" to "Top",
            401 to """{"data":{"message":"Inner"}}""" to "Inner",
            401 to "{}" to "Authentication failed (HTTP 401).",
            200 to """{"message":"Not ok","data":{"tokens":{"accessToken":"new"},"user":{}}}""" to "Not ok",
            200 to """{"ok":true,"data":{"user":{}}}""" to "Authentication response has no tokens.",
            200 to """{"ok":true,"data":{"tokens":{"accessToken":" "},"user":{}}}""" to "Authentication response has no access token.",
        ).forEach { (reply, message) ->
            api.reply = reply
            // The cases show the order in which messages are chosen. A top-level message wins over
            // data.message, and the generic HTTP text comes last. A 200 reply without ok true
            // fails with its message even when it carries tokens. Missing tokens and a blank
            // access token each have their own message.
            assertEquals(message, runCatching { auth.login("alice", "pw") }.exceptionOrNull()?.message)
            // In every case the earlier session stays current, so a refused login does not sign
            // the user out.
            assertEquals(signedIn, sessions.current)
        }
    }

    @Test fun startupRefusesAnUnsuccessfulReplyAndCachesNothing() {
        val startup = StartupMediaService(ApplicationProvider.getApplicationContext(), api.client)
        // ok false decides the result even though the data says the page is enabled and gives a
        // hash.
        api.reply = 200 to """{"ok":false,"message":"Closed","data":{"enabled":true,"hash":"h"}}"""
        assertEquals("Closed", runCatching { startup.refresh() }.exceptionOrNull()?.message)
        assertNull(startup.cached())
    }

    @Test fun booksServiceChecksRepliesParsesItemsAndSendsTokenOnlyForLibrary() = runBlocking<Unit> {
        val books = BooksService(api.client, SessionStore().apply { set(signedIn) })
        // With no top-level message, the 500 reply reports the message inside data.
        api.reply = 500 to """{"data":{"message":"Down"}}"""
        assertEquals("Down", runCatching { books.catalog() }.exceptionOrNull()?.message)
        // Status 200 alone is not enough: without ok true, the top-level message is thrown.
        api.reply = 200 to """{"message":"Closed","data":{"items":[{"id":7}]}}"""
        assertEquals("Closed", runCatching { books.catalog() }.exceptionOrNull()?.message)

        // Items that are not objects (1, "x") are dropped. A missing title becomes an empty
        // string, and categories keep only the well-formed objects.
        api.reply = 200 to """{"ok":true,"data":{"items":[1,{"id":7,"title":"A"},
            {"id":8,"categories":[{"id":3,"name":"Sci","slug":"sci"},"x"]}]}}"""
        val catalog = loadShelf(ShelfMode.Catalog, books)
        // The catalog asks for up to 100 items sorted by title in ascending order, and sends no
        // Authorization header.
        assertEquals("GET /wp-json/rvrh-books/v1/catalog?per_page=100&orderby=title&order=ASC", api.request)
        assertNull(api.auth)
        assertEquals(listOf(7 to "A", 8 to ""), catalog.map { it.id to it.title })
        assertEquals(listOf(emptyList(), listOf(BookCategory(3, "Sci", "sci"))), catalog.map { it.categories })

        // The library endpoint parses the same reply the same way, but it sends the session's
        // bearer token.
        assertEquals(catalog, loadShelf(ShelfMode.Library, books))
        assertEquals("GET /wp-json/rvrh-books/v1/library?per_page=100", api.request)
        assertEquals("Bearer tok", api.auth)
    }

    @Test fun bookDetailUnwrapsOkDataAppliesFallbacksAndDecodesHtml() = runBlocking<Unit> {
        val reader = ReaderService(api.client, SessionStore())
        // With ok true, only the data object is read, so the root id and description are ignored.
        // The id falls back to the requested 5. The description comes from the short HTML:
        // paragraphs become blank-line breaks and list items become bullets. productUrl falls back
        // to url, and buyText defaults to Buy.
        api.reply = 200 to """{"ok":true,"id":9,"description":"Root","data":
            {"productShortDescription":"<p>A</p><p>B</p><ul><li>x</li></ul>","url":"u"}}"""
        assertEquals(BookDetailData(5, description = "A\n\nB\n\n• x", buyText = "Buy", productUrl = "u"), reader.loadBookDetail(5))
        // With ok not true, the root object is read instead of data, so id 9 wins over the
        // requested 5. description is preferred over the short description, productUrl over url,
        // and &amp; is decoded to &.
        api.reply = 200 to """{"ok":false,"id":9,"title":"T &amp; U","description":"D","productShortDescription":"S",
            "buyText":"Get","productUrl":"p","url":"u","data":{"id":4}}"""
        assertEquals(BookDetailData(9, "T & U", "D", buyText = "Get", productUrl = "p"), reader.loadBookDetail(5))
    }

    @Test fun chapterListDropsEntriesWithoutIdAndProgressIsPostedOnlyWhenSignedIn() = runBlocking<Unit> {
        val sessions = SessionStore()
        val reader = ReaderService(api.client, sessions)
        // Entries with no id, with id 0, or that are not objects are dropped. A missing order
        // falls back to the 1-based position in the raw array, counted before dropping. Id 4 sits
        // fourth and so gets 4, while id 6 keeps its explicit 9.
        api.reply = 200 to """{"ok":true,"data":{"items":[{"title":"No id"},{"id":0},"x",
            {"id":4,"title":"One","readable":true},{"id":6,"order":9,"hasAudio":true,"listenable":true}]}}"""
        assertEquals(listOf(ChapterListItem(4, 4, "One", readable = true), ChapterListItem(6, 9, "", hasAudio = true, listenable = true)),
            reader.loadChapterList(2))
        // A chapters array is accepted in place of items. Id 5, first in its array, gets order 1.
        api.reply = 200 to """{"ok":true,"data":{"chapters":[{"id":5,"free":true}]}}"""
        assertEquals(listOf(ChapterListItem(5, 1, "", free = true)), reader.loadChapterList(2))

        api.request = null
        // Without a signed-in session, saveProgress sends nothing.
        reader.saveProgress(2, 4, 30, "read")
        assertNull(api.request)
        sessions.set(signedIn)
        // The position -5 is posted as 0, next to the chapter id and the mode.
        reader.saveProgress(2, 4, -5, "listen")
        assertEquals("POST /wp-json/rvrh-books/v1/progress/2", api.request)
        assertEquals("Bearer tok", api.auth)
        assertEquals("""{"chapter_id":4,"position":0,"mode":"listen"}""", api.sent)
    }

    @Test fun openBookAndOpenListenerPickChaptersAndKeepStateOnFailure() = runBlocking<Unit> {
        val reader = ReaderService(api.client, SessionStore())
        val chapters = mutableStateOf(emptyList<ChapterListItem>())
        val request = mutableStateOf<ReaderRequest?>(null)
        val error = mutableStateOf<String?>(null)
        val listBook = mutableStateOf<BookItem?>(null)
        val audio = mutableStateOf<Int?>(9)
        fun items(json: String) = """{"ok":true,"data":{"items":[$json]}}"""
        suspend fun open(body: String) { api.reply = 200 to body; openBook(book, reader, chapters, request, error) }
        suspend fun listen(body: String) { api.reply = 200 to body; openListener(book, reader, chapters, listBook, audio, error) }

        // The first chapter marked readable is chosen: id 6, at index 1.
        open(items("""{"id":4},{"id":6,"readable":true}"""))
        assertEquals("GET /wp-json/rvrh-books/v1/books/2/chapters", api.request)
        assertEquals(listOf(4, 6), chapters.value.map { it.id })
        assertEquals(ReaderRequest(book, 6, 1), request.value)
        // When no chapter is readable, the first chapter (index 0) is chosen.
        open(items("""{"id":4},{"id":6}"""))
        assertEquals(ReaderRequest(book, 4, 0), request.value)
        // An empty list replaces the chapters but leaves the previous request in place.
        open(items(""))
        assertEquals(emptyList<ChapterListItem>() to ReaderRequest(book, 4, 0), chapters.value to request.value)
        chapters.value = listOf(ChapterListItem(4, 1, ""))
        // On a reply that cannot be parsed, the chapters and the request keep their old values and
        // error is set.
        open("not json")
        assertEquals(listOf(ChapterListItem(4, 1, "")) to ReaderRequest(book, 4, 0), chapters.value to request.value)
        assertNotNull(error.value)

        // A chapter with both hasAudio and listenable (6) is preferred over one that only has
        // audio.
        listen(items("""{"id":4,"hasAudio":true},{"id":6,"hasAudio":true,"listenable":true}"""))
        assertEquals(6, audio.value)
        // When no chapter has both flags, the first with audio wins: 5 over 4, which is listenable
        // but has no audio.
        listen(items("""{"id":4,"listenable":true},{"id":5,"hasAudio":true}"""))
        assertEquals(5, audio.value)
        listBook.value = null
        // With no audio chapter at all, listBook is still set to the book, and the earlier audio
        // id 5 stays.
        listen(items("""{"id":7}"""))
        assertEquals(book to 5, listBook.value to audio.value)
        listBook.value = null
        error.value = null
        // A failed load sets error and leaves both listBook and audio untouched.
        listen("not json")
        assertEquals(null to 5, listBook.value to audio.value)
        assertNotNull(error.value)
    }
}
