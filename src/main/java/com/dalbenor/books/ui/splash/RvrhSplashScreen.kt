/*
 * Shows a startup HTML document full-screen for a bounded time, then calls onFinished. One
 * LaunchedEffect asks StartupMediaService for a cached startup on the IO dispatcher. If one exists
 * it is used at once while a refresh runs in the background; otherwise the effect waits for a
 * refresh, and if nothing usable comes back it calls onFinished immediately. Setting cachedStartup
 * recomposes the Box, which builds a WebView that injects a viewport style into the HTML and loads
 * it, with a spinner shown only while loading is still true. WebView callbacks write page events
 * and errors into remembered state and the log.
 */
package com.dalbenor.books.ui.splash

import android.util.Log
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.dalbenor.books.startup.StartupMediaService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RvrhSplashScreen(
    startupMedia: StartupMediaService,
    onFinished: () -> Unit
) {
    // While null no WebView is built; assigning it recomposes the Box, which then creates one.
    var cachedStartup by remember { mutableStateOf<StartupMediaService.CachedStartup?>(null) }
    // True only until the effect either picks a startup or gives up; drives the spinner below.
    var loading by remember { mutableStateOf(true) }

// Overwritten by the effect and WebView callbacks with the latest page event, plus DOM diagnostics
// after load.
var webStatus by remember { mutableStateOf("WebView not started") }
// Empty means nothing recorded yet; main-frame errors always overwrite it, other errors only fill
// it while it is still empty.
var webError by remember { mutableStateOf("") }

    // Keyed on Unit, so the lookup and timer run once each time the splash enters composition.
    LaunchedEffect(Unit) {
        Log.d("RVRH_STARTUP", "Splash LaunchedEffect begin")

        // Disk access for the cached copy stays off the main thread.
        val cached = withContext(Dispatchers.IO) { startupMedia.cached() }
        Log.d("RVRH_STARTUP", "cached startup present=${cached != null} path=${cached?.htmlFile?.absolutePath.orEmpty()}")
        // Show the cached document right away and refresh in the background; otherwise wait for a fresh one.
        val startup = if (cached != null) {
            // A child of the effect's scope, so it is cancelled if the splash leaves composition;
            // runCatching keeps a failed refresh from disturbing the cached copy already chosen.
            launch(Dispatchers.IO) { runCatching { startupMedia.refresh() } }
            cached
        } else {
            // A thrown refresh becomes null through getOrNull and falls into the no-startup branch
            // below.
            withContext(Dispatchers.IO) { runCatching { startupMedia.refresh() }.getOrNull() }
        }

        // A missing or zero-length file counts as no startup, so the user goes straight on instead
        // of waiting on an empty page.
        if (startup == null || !startup.htmlFile.exists() || startup.htmlFile.length() == 0L) {
            loading = false
            webStatus = "No startup document; continuing to login"
            onFinished()
            return@LaunchedEffect
        }

        cachedStartup = startup
        loading = false
        Log.d("RVRH_STARTUP", "selected startup hash=${startup.hash} durationMs=${startup.durationMs} htmlLength=${startup.htmlFile.length()} path=${startup.htmlFile.absolutePath}")
        // Display time is clamped: 0 ms waits 1,000 ms, 45,000 ms waits 30,000 ms, and 5,000 ms is
        // used as is.
        delay(startup.durationMs.coerceIn(1_000L, 30_000L))
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF080D18)),
        contentAlignment = Alignment.TopStart
    ) {
        // Copied to a local val so the delegated state can be smart-cast to non-null.
        val startup = cachedStartup
        if (startup != null) {
            // The factory runs only when the view is created and there is no update block, so a
            // later change to cachedStartup does not reload the page.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
          layoutParams = ViewGroup.LayoutParams(
  ViewGroup.LayoutParams.MATCH_PARENT,
  ViewGroup.LayoutParams.MATCH_PARENT
)

minimumHeight = 1
minimumWidth = 1
setBackgroundColor(android.graphics.Color.TRANSPARENT)


// Forwards page console output to the log; returning true marks each message as handled.
webChromeClient = object : WebChromeClient() {
    override fun onConsoleMessage(
        consoleMessage: android.webkit.ConsoleMessage?
    ): Boolean {
        consoleMessage?.let {
            Log.d(
                "RVRH_STARTUP",
                "JS ${it.messageLevel()} ${it.sourceId()}:${it.lineNumber()} ${it.message()}"
            )
        }

        return true
    }
}

webViewClient = object : WebViewClient() {

    override fun onPageStarted(
        view: WebView?,
        url: String?,
        favicon: android.graphics.Bitmap?
    ) {
        // The URL is cut to 80 characters to keep the status text short.
        webStatus = "pageStarted: ${url.orEmpty().take(80)}"

        Log.d(
            "RVRH_STARTUP",
            "WebView pageStarted url=${url.orEmpty()}"
        )
    }

    override fun onPageFinished(
        view: WebView?,
        url: String?
    ) {
        webStatus = "pageFinished: ${url.orEmpty().take(80)}"

        Log.d(
            "RVRH_STARTUP",
            "WebView pageFinished url=${url.orEmpty()}"
        )

        // Runs after load and returns a JSON string of document size, element counts and
        // body/first-child layout; the callback receives it JSON-encoded.
        view?.evaluateJavascript(
            """
            (function(){
              var b=document.body, d=document.documentElement;
              var cs=b?getComputedStyle(b):null;
              var first=b&&b.firstElementChild?b.firstElementChild:null;
              var fs=first?getComputedStyle(first):null;
              return JSON.stringify({
                title:document.title,
                ready:document.readyState,
                bodyText:b?b.innerText.slice(0,180):'',
                htmlLength:d?d.innerHTML.length:0,
                bodyHtmlLength:b?b.innerHTML.length:0,
                imgs:document.images?document.images.length:0,
                videos:document.querySelectorAll('video').length,
                iframes:document.querySelectorAll('iframe').length,
                scripts:document.scripts?document.scripts.length:0,
                bodyDisplay:cs?cs.display:'',
                bodyVisibility:cs?cs.visibility:'',
                bodyOpacity:cs?cs.opacity:'',
                bodyBg:cs?cs.backgroundColor:'',
                bodyW:b?b.getBoundingClientRect().width:0,
                bodyH:b?b.getBoundingClientRect().height:0,
                firstTag:first?first.tagName:'',
                firstDisplay:fs?fs.display:'',
                firstVisibility:fs?fs.visibility:'',
                firstOpacity:fs?fs.opacity:'',
                firstW:first?first.getBoundingClientRect().width:0,
                firstH:first?first.getBoundingClientRect().height:0
              });
            })()
            """.trimIndent()
        ) { value ->
            if (!value.isNullOrBlank()) {
                // Appends to the status set just above, so it reads as the finished URL followed
                // by the diagnostics.
                webStatus = "$webStatus JS=$value"
                Log.d(
                    "RVRH_STARTUP",
                    "WebView DOM diagnostics=$value"
                )
            } else {
                Log.d(
                    "RVRH_STARTUP",
                    "WebView DOM diagnostics=<empty>"
                )
            }
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Prefixed MAIN or RESOURCE by whether the failed request was the top-level page.
        val message = "${if (request?.isForMainFrame == true) "MAIN" else "RESOURCE"} ${error?.errorCode}: ${error?.description} @ ${request?.url}"
        if (request?.isForMainFrame == true) {
            webError = message
        } else if (webError.isBlank()) {
            webError = message
        }

        Log.e("RVRH_STARTUP", message)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: android.webkit.WebResourceResponse?
    ) {
        // HTTP failures only fill an empty slot, so an earlier network error is kept.
        if (webError.isBlank()) {
            webError = "HTTP ${errorResponse?.statusCode} @ ${request?.url}"
        }

        Log.e(
            "RVRH_STARTUP",
            "WebView HTTP error status=${errorResponse?.statusCode} reason=${errorResponse?.reasonPhrase} url=${request?.url} mainFrame=${request?.isForMainFrame}"
        )
    }
}

                        // Scripts must run both for the page itself and for the diagnostics
                        // evaluated after load.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.loadsImagesAutomatically = true
// Lets media in the page start playing without a tap.
settings.mediaPlaybackRequiresUserGesture = false
                        settings.allowContentAccess = true
                        settings.allowFileAccess = true
                        // File URLs may not reach other files or origins, even though general file
                        // access is on.
                        settings.allowFileAccessFromFileURLs = false
                        settings.allowUniversalAccessFromFileURLs = false
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        settings.mixedContentMode =
                            android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                        // The tag keeps the startup hash on the view.
                        tag = startup.hash

// Read synchronously while the view is being created.
val rawHtml = startup.htmlFile.readText(Charsets.UTF_8)
// Forces the startup document to fill the whole viewport.
val mobileStartupCss = """<style id=\"rvrh-android-viewport-fix\">html,body{height:100vh!important;min-height:100vh!important;width:100vw!important;min-width:100vw!important;margin:0!important;}body{overflow:hidden!important;}.stage{height:100vh!important;min-height:100vh!important;width:100vw!important;}</style>"""

// The case-insensitive check and regex put the style just before the first closing head tag, so
// "</HEAD>" matches too; a document without one gets the style prepended.
val startupHtml = if (rawHtml.contains("</head>", ignoreCase = true)) {
    rawHtml.replaceFirst(Regex("(?i)</head>"), "$mobileStartupCss</head>")
} else {
    mobileStartupCss + rawHtml
}

Log.d("RVRH_STARTUP", "WebView loading html chars=${startupHtml.length} baseUrl=https://startup.example/")
// Logs the whole document in 3,000-character pieces; a 7,500-character page gives three lines of
// 3,000, 3,000 and 1,500.
startupHtml.chunked(3000).forEachIndexed { index, chunk ->
    Log.d("RVRH_STARTUP", "webview.html[$index]=$chunk")
}

// The fixed https base resolves relative URLs in the page; the null history URL leaves back
// navigation unset.
loadDataWithBaseURL(
    "https://startup.example/",
    startupHtml,
    "text/html",
    "UTF-8",
    null
)
}
},
                modifier = Modifier.fillMaxSize(),
                onRelease = { it.destroy() }
            )
        } else if (loading) {
            // Shown only while loading is true and no startup has been chosen yet.
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White
            )
        }

    }
}
