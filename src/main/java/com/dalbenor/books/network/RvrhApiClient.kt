/*
 * Sends blocking HTTP requests with HttpURLConnection, so callers must stay off the main thread.
 * One private request method builds the URL, sets JSON headers and an optional bearer token,
 * writes an optional JSON body, and reads the whole reply. The text wrappers decode that reply as
 * UTF-8. HTTP error statuses do not throw: the status is returned with whatever body the server
 * sent, so callers must check it. The base URL is read when the client is constructed, so the
 * system property must be set before that.
 */
package com.dalbenor.books.network

import com.dalbenor.books.BuildConfig
import java.net.HttpURLConnection
import java.net.URL

/**
 * Blocking HTTP client for the RVRH Books API. Paths resolve against the base URL, which the
 * system property rvrh.baseUrl overrides; absolute URLs are used as they are.
 */
class RvrhApiClient(
    private val baseUrl: String = System.getProperty("rvrh.baseUrl") ?: BuildConfig.RVRH_BASE_URL,
) {
    data class Result(val status: Int, val body: String)

    /**
     * Not a data class: a ByteArray body would compare by reference.
     */
    class BytesResult(val status: Int, val body: ByteArray, val contentType: String?)

    fun get(path: String, token: String? = null): Result = request("GET", path, null, token).asText()

    fun postJson(path: String, body: String, token: String? = null): Result =
        request("POST", path, body, token).asText()

    /** The reply's body whatever its status. */
    fun getRaw(path: String, token: String?): String = get(path, token).body

    /**
     * Sends no token, but still asks for JSON in the Accept header.
     */
    fun getBytes(url: String): BytesResult = request("GET", url, null, null)

    private fun request(method: String, path: String, json: String?, token: String?): BytesResult {
        // Absolute URLs pass through untouched. Otherwise exactly one slash joins the two parts: a
        // base ending in "/api/" and a path of "/books" give ".../api/books".
        val url = if (path.startsWith("http://") || path.startsWith("https://")) path
        else baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Taking longer than 15 s to connect or 30 s to read makes responseCode or the read
            // throw, unlike an error status.
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            // A null or blank token sends no Authorization header at all.
            if (!token.isNullOrBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            if (json != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, since reading it sends the
                // request. use closes the output stream.
                connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // Replies of 400 and above come from errorStream, which can be null. In that case the
            // body is empty.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            return BytesResult(status, bytes, connection.contentType)
        } finally {
            // Runs only after the body has been fully read into memory, so the returned result
            // needs no open connection.
            connection.disconnect()
        }
    }

    private fun BytesResult.asText() = Result(status, String(body, Charsets.UTF_8))
}
