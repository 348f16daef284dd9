/*
 * Fetches a JSON item list through the API client, optionally with the current session's access
 * token, and maps each entry into BookItem values with nested BookCategory lists. Both public
 * calls share one loader, which throws IllegalStateException when the status is outside 200 to 299
 * or the envelope's ok flag is not true, preferring the server's own message. Missing fields take
 * org.json opt defaults such as 0, false or an empty string.
 */
package com.dalbenor.books.books

import android.util.Log
import com.dalbenor.books.AppConfig
import com.dalbenor.books.auth.SessionStore
import com.dalbenor.books.network.RvrhApiClient
import org.json.JSONObject

/**
 * Loads the public catalog and the authenticated library from the RVRH Books API,
 * normalizing the response into [BookItem] models.
 */
class BooksService(
    private val api: RvrhApiClient,
    private val sessions: SessionStore
) {
    /** Public catalog, sorted by title. */
    fun catalog(): List<BookItem> = load(AppConfig.CATALOG_PATH, authenticated = false)

    /** Library of the signed-in user; sends the current session's access token. */
    fun library(): List<BookItem> = load(AppConfig.LIBRARY_PATH, authenticated = true)

    private fun load(path: String, authenticated: Boolean): List<BookItem> {
        // Catalog loads pass a null token and never read the session.
        val token = if (authenticated) sessions.current.accessToken else null
        val result = api.get(path, token)
        Log.d(TAG, "GET $path HTTP ${result.status}")
        // A non-2xx status such as 401 aborts before the body is parsed as data.
        if (result.status !in 200..299) {
            error(serverMessage(result.body, "Books request failed (HTTP ${result.status})."))
        }
        // A 2xx body that is not a JSON object throws JSONException here, uncaught.
        val json = JSONObject(result.body)
        // An absent ok field counts as failure because the default is false.
        if (!json.optBoolean("ok", false)) {
            error(serverMessage(result.body, "RVRH Books returned an unsuccessful response."))
        }
        // No data object or items array yields an empty list, not an error.
        val items = json.optJSONObject("data")?.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (i in 0 until items.length()) {
                // Entries that are not objects are skipped, so the result can be shorter than the
                // array.
                val item = items.optJSONObject(i) ?: continue
                add(
                    BookItem(
                        id = item.optInt("id"),
                        bookId = item.optInt("bookId"),
                        productId = item.optInt("productId"),
                        hasBook = item.optBoolean("hasBook"),
                        title = item.optString("title"),
                        bookTitle = item.optString("bookTitle"),
                        excerpt = item.optString("excerpt"),
                        imageUrl = item.optString("imageUrl"),
                        price = item.optString("price"),
                        currency = item.optString("currency"),
                        productUrl = item.optString("productUrl"),
                        buyUrl = item.optString("buyUrl"),
                        buyText = item.optString("buyText"),
                        memberOnly = item.optBoolean("memberOnly"),
                        chapterCount = item.optInt("chapterCount"),
                        audioChapterCount = item.optInt("audioChapterCount"),
                        categories = buildList {
                            // No categories array leaves the list empty; non-object entries are
                            // skipped below.
                            item.optJSONArray("categories")?.let { arr ->
                                for (c in 0 until arr.length()) {
                                    val cat = arr.optJSONObject(c) ?: continue
                                    add(
                                        BookCategory(
                                            id = cat.optInt("id"),
                                            name = cat.optString("name"),
                                            slug = cat.optString("slug")
                                        )
                                    )
                                }
                            }
                        }
                    )
                )
            }
        }
    }

    /** Picks the server's error message from the body, falling back to the raw body or [fallback]. */
    private fun serverMessage(body: String, fallback: String): String = try {
        // Tries the top-level message, then data.message, then the fallback; for example
        // {"ok":false,"data":{"message":"Expired"}} gives Expired.
        val json = JSONObject(body)
        json.optString("message").ifBlank {
            json.optJSONObject("data")?.optString("message").orEmpty()
        }.ifBlank { fallback }
    } catch (e: Exception) {
        // A body that is not JSON is returned as the message itself, cut to 500 characters.
        if (body.isNotBlank()) body.take(500) else fallback
    }

    private companion object {
        const val TAG = "RVRH_BOOKS"
    }
}
