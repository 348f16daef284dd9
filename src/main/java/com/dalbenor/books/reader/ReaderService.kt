/*
 * Fetches a book's details, its chapter list, a single chapter and a chapter's audio from REST
 * endpoints, and posts reading progress. Each load method follows the same path: it calls
 * api.getRaw with the current session token, logs the start of the raw body, parses it, and
 * unwraps an optional {"ok", "data"} envelope. It then maps the fields into a data object, using
 * fallbacks for absent keys. Text fields go through decode, and long HTML goes through decodeHtml.
 * The token is read fresh from the session store on every call, so no state is kept between
 * requests.
 */
package com.dalbenor.books.reader

import android.text.Html
import android.util.Log
import com.dalbenor.books.auth.SessionStore
import com.dalbenor.books.network.RvrhApiClient
import org.json.JSONArray
import org.json.JSONObject

class ReaderService(
    private val api: RvrhApiClient,
    private val sessions: SessionStore,
) {
    companion object {
        private const val TAG = "RVRH_READER"
    }

    /**
     * A blank access token becomes null. The load methods still pass it to getRaw, but
     * saveProgress skips the request entirely.
     */
    private fun token(): String? =
        sessions.current.accessToken.takeIf { it.isNotBlank() }

    suspend fun loadBookDetail(bookId: Int): BookDetailData {
        val path = "wp-json/rvrh-books/v1/books/$bookId"
        val body = api.getRaw(path, token())

        Log.d(TAG, "GET /$path -> ${body.take(1200)}")

        // JSONObject(body) throws a JSONException when the body is not a JSON object, and that
        // exception propagates to the caller.
        val root = JSONObject(body)
        // If the envelope's data is not an object (for example an array), the root object itself
        // is mapped.
        val data = unwrap(root) as? JSONObject ?: root

        // Absent keys get defaults. The id falls back to the requested bookId. A blank description
        // falls back to productShortDescription, a blank buyText becomes "Buy", and a blank
        // productUrl falls back to "url".
        return BookDetailData(
            id = data.optInt("id", bookId),
            title = decode(data.optString("title")),
            description = decodeHtml(
                data.optString("description")
                    .ifBlank { data.optString("productShortDescription") }
            ),
            imageUrl = data.optString("imageUrl"),
            buyUrl = data.optString("buyUrl"),
            buyText = decode(data.optString("buyText").ifBlank { "Buy" }),
            productUrl = data.optString("productUrl").ifBlank { data.optString("url") },
            chapterCount = data.optInt("chapterCount", 0),
            audioChapterCount = data.optInt("audioChapterCount", 0),
        )
    }

    suspend fun loadChapterList(bookId: Int): List<ChapterListItem> {
        val path = "wp-json/rvrh-books/v1/books/$bookId/chapters"
        val body = api.getRaw(path, token())

        Log.d(TAG, "GET /$path -> ${body.take(1600)}")

        // A bare array can only arrive here as envelope data, because a top-level array body would
        // already have failed in JSONObject(body).
        val root = unwrap(JSONObject(body))

        val arr = when (root) {
            is JSONObject -> {
                root.optJSONArray("items")
                    ?: root.optJSONArray("chapters")
            }
            is JSONArray -> root
            else -> null
        }

        // A response with no recognisable list yields an empty list rather than an error.
        if (arr == null) {
            return emptyList()
        }

        val out = mutableListOf<ChapterListItem>()

        // Entries that are not objects, or whose id is missing or not positive, are skipped. The
        // order defaults to the raw array index plus one, so an entry at index 2 without "order"
        // gets 3 even if earlier entries were skipped.
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val id = item.optInt("id", 0)

            if (id <= 0) {
                continue
            }

            out.add(
                ChapterListItem(
                    id = id,
                    order = item.optInt("order", i + 1),
                    title = decode(item.optString("title")),
                    free = item.optBoolean("free", false),
                    readable = item.optBoolean("readable", false),
                    hasAudio = item.optBoolean("hasAudio", false),
                    listenable = item.optBoolean("listenable", false),
                )
            )
        }

        return out
    }

    suspend fun loadChapter(chapterId: Int): ChapterDetail {
        val path = "wp-json/rvrh-books/v1/chapters/$chapterId"
        val body = api.getRaw(path, token())

        Log.d(TAG, "GET /$path -> ${body.take(1600)}")

        val root = JSONObject(body)
        val data = unwrap(root) as? JSONObject ?: root

        return ChapterDetail(
            id = data.optInt("id", chapterId),
            bookId = data.optInt("bookId", 0),
            title = decode(data.optString("title")),
            content = decodeHtml(data.optString("content")),
            readable = data.optBoolean("readable", false),
            listenable = data.optBoolean("listenable", false),
            teaser = decode(data.optString("teaser")),
            subscriptionUrl = data.optString("subscriptionUrl"),
        )
    }

    suspend fun loadAudio(chapterId: Int): AudioDetail {
        val path = "wp-json/rvrh-books/v1/audio/$chapterId"
        val body = api.getRaw(path, token())

        Log.d(TAG, "GET /$path -> ${body.take(1200)}")

        val root = JSONObject(body)
        val data = unwrap(root) as? JSONObject ?: root

        // First non-blank value among the known audio URL keys
        val audioUrl = listOf("audioUrl", "url", "src", "fileUrl", "mp3")
            .asSequence()
            .map { data.optString(it) }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()

        // audioUrl is an empty string when none of the candidate keys holds a non-blank value.
        return AudioDetail(
            chapterId = chapterId,
            title = decode(data.optString("title")),
            audioUrl = audioUrl,
        )
    }

    suspend fun saveProgress(
    bookId: Int,
    chapterId: Int,
    positionSeconds: Int,
    mode: String,
) {
    // Without a token the call returns silently, and no request is sent.
    val token = token() ?: return

    val path = "wp-json/rvrh-books/v1/progress/$bookId"

    // A negative position is clamped, so -5 is sent as 0.
    val payload = JSONObject()
        .put("chapter_id", chapterId)
        .put("position", positionSeconds.coerceAtLeast(0))
        .put("mode", mode)
        .toString()

    val result = api.postJson(path, payload, token)

    // A non-2xx status is only logged, so this method throws nothing for it.
    if (result.status !in 200..299) {
        Log.d(
            TAG,
            "POST /$path failed HTTP ${result.status}: ${result.body.take(500)}"
        )
    }
}

    // Returns the "data" payload of an {"ok": true, "data": ...} envelope, or the root itself.
    private fun unwrap(root: JSONObject): Any {
        // Both ok=true and a non-null data value are required. For example,
        // {"ok":false,"data":{...}} returns the whole root unchanged.
        if (root.optBoolean("ok", false) && root.has("data")) {
            val data = root.opt("data")
            if (data != null && data != JSONObject.NULL) {
                return data
            }
        }
        return root
    }

    private fun decode(value: String): String {
        // Entities and tags are reduced to plain text and then trimmed, which suits short
        // single-line fields such as titles.
        return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY).toString().trim()
    }

    // Turns block-level HTML into plain text with paragraph breaks, bullets and quotes kept.
    private fun decodeHtml(value: String): String {
        // The cleanup after fromHtml turns non-breaking spaces into spaces and drops spaces and
        // tabs next to newlines, then caps blank runs at one empty line. For example, "a\n
        // \n\n\nb" becomes "a\n\n\n\nb" and then "a\n\nb".
        return value
            .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</p\\s*>", RegexOption.IGNORE_CASE), "\n\n")
            .replace(Regex("</div\\s*>", RegexOption.IGNORE_CASE), "\n\n")
            .replace(Regex("</h[1-6]\\s*>", RegexOption.IGNORE_CASE), "\n\n")
            .replace(Regex("<li[^>]*>", RegexOption.IGNORE_CASE), "• ")
            .replace(Regex("</li\\s*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</(ul|ol)\\s*>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<blockquote[^>]*>", RegexOption.IGNORE_CASE), "\n“")
            .replace(Regex("</blockquote\\s*>", RegexOption.IGNORE_CASE), "”\n\n")
            .let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() }
            .replace("\u00A0", " ")
            .replace(Regex("[ \\t]+\\n"), "\n")
            .replace(Regex("\\n[ \\t]+"), "\n")
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
    }
}
