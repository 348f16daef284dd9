/*
 * Startup tests check the app's startup page from download to Login. The app downloads the page
 * and stores its assets under filesDir/rvrh-startup-media. It shows the page in a WebView for the
 * configured time and then moves on to Login. All times are measured on the Compose test clock,
 * not on wall time. The server's startup fields are changed before launch to switch the page off,
 * stretch its duration or add assets. The last test calls StartupMediaService directly to check
 * caching by hash and the fallbacks for assets.
 */
package com.dalbenor.books

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithText
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import com.dalbenor.books.network.RvrhApiClient
import com.dalbenor.books.startup.StartupMediaService
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartupTest : AppHarness() {
    private val filesDir: File get() = ApplicationProvider.getApplicationContext<android.content.Context>().filesDir

    /**
     * Depth-first search of the view tree, returning the first WebView found or null.
     */
    private fun View.webView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }

    private fun shownHtml(): String? {
        var data: String? = null
        // onActivity runs the lambda on the main thread. The HTML comes from the Robolectric
        // shadow's last loadDataWithBaseURL call and stays null until a page has been loaded.
        scenario.onActivity { data = it.window.decorView.webView()?.let { view -> shadowOf(view).lastLoadDataWithBaseURL?.data } }
        return data
    }

    /** Virtual time from the launch until Login shows. */
    private fun launchUntilLogin(): Long {
        val begin = app.mainClock.currentTime
        start()
        return app.mainClock.currentTime - begin
    }

    private var html = ""

    /** Launches until the page shows; Login is still away [heldMs] later. Gives the time from the page to Login. */
    private fun pageTime(heldMs: Long): Long {
        launch()
        framesUntil { shownHtml() != null }
        html = shownHtml()!!
        val shown = app.mainClock.currentTime
        // Moving the clock on by heldMs first proves that Login is not shown early. The returned
        // span is therefore heldMs plus the further wait until Login.
        app.mainClock.advanceTimeBy(heldMs)
        app.onNodeWithText("Username or email").assertDoesNotExist()
        await("Username or email")
        return app.mainClock.currentTime - shown
    }

    @Test
    fun startupPageIsFetchedCachedShownThenLogin() {
        // Held 1 s and shown in under 2 s, which fits a duration of about 1.5 s.
        assertTrue(pageTime(1_000) < 2_000)
        val asset = File(filesDir, "rvrh-startup-media/asset-0.png")
        assertTrue(html.contains("<img src=\"${asset.toURI()}\""))
        assertFalse(html.contains("{{logo}}"))
        // Bytes 1 to 3 of a PNG file spell PNG, so the stored asset is a real image and not an
        // error body.
        assertEquals("PNG", String(asset.readBytes(), 1, 3))
    }

    @Test
    fun disabledPageGoesStraightToLogin() {
        server.startup.enabled = false
        server.startup.durationMs = 30_000
        // Under 30 s shows that the 30 s duration is ignored when the page is disabled.
        assertTrue(launchUntilLogin() < 30_000)
        assertFalse(File(filesDir, "rvrh-startup-media/startup.html").exists())
    }

    @Test
    fun pageShowsForItsDurationClampedToOneToThirtySeconds() {
        server.startup.durationMs = 60_000
        // 60 s is cut to 30 s: the page is still up after 29 s, and Login arrives before 31 s.
        assertTrue(pageTime(29_000) < 31_000)
        scenario.close()
        File(filesDir, "rvrh-startup-media").deleteRecursively()
        server.startup.durationMs = 10
        // 10 ms is raised to 1 s: Login is absent after 0.9 s and shows before 2 s.
        assertTrue(pageTime(900) < 2_000)
    }

    @Test
    fun refreshUsesTheCacheOnTheSameHashFallsBackToAFailedAssetsUrlAndKeepsAudiosType() {
        val service = StartupMediaService(ApplicationProvider.getApplicationContext(), RvrhApiClient(server.baseUrl))
        service.refresh()
        assertEquals("HTTP 200", service.diagnostics.packageStatus)
        service.refresh()
        // The second refresh sees an unchanged hash and reuses the stored package.
        assertEquals("cache hit", service.diagnostics.packageStatus)

        server.startup.html += "<img src=\"{{missing}}\">"
        // Port 1 on the local host refuses the download. That asset keeps its remote URL in the
        // page and counts as the one failed asset.
        server.startup.assets += "{{missing}}" to "http://127.0.0.1:1/missing.png"
        val mp3 = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/theme") { ex ->
                ex.responseHeaders.set("Content-Type", "audio/mpeg")
                ex.sendResponseHeaders(200, 3)
                ex.responseBody.use { it.write("ID3".toByteArray()) }
            }
            start()
        }
        server.startup.html += "<audio src=\"{{theme}}\" autoplay>"
        server.startup.assets += "{{theme}}" to "http://127.0.0.1:${mp3.address.port}/theme"
        // finally stops the extra server even if refresh throws.
        val page = try { service.refresh()!! } finally { mp3.stop(0) }
        assertEquals("HTTP 200", service.diagnostics.packageStatus)
        assertEquals(1, page.failedAssets)
        assertTrue(page.htmlFile.readText().contains("<img src=\"http://127.0.0.1:1/missing.png\">"))
        assertTrue(page.htmlFile.readText().contains("<audio src=\"${File(filesDir, "rvrh-startup-media/asset-2.mp3").toURI()}\""))
    }
}
