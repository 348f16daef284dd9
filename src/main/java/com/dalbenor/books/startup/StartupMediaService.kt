/*
 * Fetches a startup manifest and package through RvrhApiClient and caches the package HTML, its
 * downloaded assets and a meta.json file under the app's files directory, then reports what is
 * cached. refresh drives the flow. It gets a persistent client id and requests the manifest. When
 * the manifest is disabled it records that and deletes the HTML. When the hash matches the cache
 * it reuses it. Otherwise it downloads the package and hands it to cachePackage, which fetches
 * each asset, swaps its token in the HTML for a local file URI, and writes the HTML and meta.
 * cached() rebuilds the result from those two files. Every step replaces diagnostics with a
 * modified copy, and failures inside refresh are recorded there and then rethrown.
 */
package com.dalbenor.books.startup

import android.content.Context
import android.util.Log
import com.dalbenor.books.AppConfig
import com.dalbenor.books.network.RvrhApiClient
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StartupMediaService(
    private val context: Context,
    private val api: RvrhApiClient = RvrhApiClient(),
) {
    /**
     * Snapshot built by cached() from meta.json; htmlLength defaults to the file's size at the
     * moment the object is constructed.
     */
    data class CachedStartup(
        val version: Int,
        val hash: String,
        val enabled: Boolean,
        val durationMs: Long,
        val htmlFile: File,
        val htmlLength: Long = htmlFile.length(),
        val assetCount: Int = 0,
        val downloadedAssets: Int = 0,
        val failedAssets: Int = 0,
    )

    /**
     * Status fields begin as "not requested" and enabled stays null until a manifest has been
     * parsed.
     */
    data class Diagnostics(
        val clientId: String = "",
        val manifestStatus: String = "not requested",
        val packageStatus: String = "not requested",
        val enabled: Boolean? = null,
        val manifestHash: String = "",
        val packageHash: String = "",
        val htmlLength: Int = 0,
        val assetCount: Int = 0,
        val downloadedAssets: Int = 0,
        val failedAssets: Int = 0,
        val cachedPath: String = "",
        val lastError: String = "",
        val htmlPreview: String = "",
    )

    @Volatile
    var diagnostics: Diagnostics = Diagnostics()
        private set

    /**
     * These getters build a new File on each access, so they always follow context.filesDir.
     */
    private val startupDir: File get() = File(context.filesDir, "rvrh-startup-media")
    private val htmlFile: File get() = File(startupDir, "startup.html")
    private val metaFile: File get() = File(startupDir, "meta.json")
    private val clientIdFile: File get() = File(context.filesDir, "rvrh-startup-client-id.txt")

    private fun log(message: String) {
        Log.d("RVRH_STARTUP", message)
    }

    /**
     * Splits long text so no log line exceeds chunkSize; a 7000-character value with the default
     * 3000 logs parts 0, 1 and 2 of 3000, 3000 and 1000 characters.
     */
    private fun logChunks(label: String, value: String, chunkSize: Int = 3000) {
        if (value.isEmpty()) {
            log("$label=<empty>")
            return
        }
        value.chunked(chunkSize).forEachIndexed { index, part ->
            log("$label[$index]=$part")
        }
    }

    /**
     * Returns null when either file is missing or meta.json says disabled; a read or parse failure
     * is recorded in lastError and also yields null.
     */
    fun cached(): CachedStartup? {
        return try {
            if (!metaFile.exists() || !htmlFile.exists()) return null
            val meta = JSONObject(metaFile.readText())
            // refresh writes enabled=false here when the manifest is disabled, so the stored meta
            // alone keeps the cache switched off.
            if (!meta.optBoolean("enabled", false)) return null
            CachedStartup(
                version = meta.optInt("version", 0),
                hash = meta.optString("hash"),
                enabled = true,
                durationMs = meta.optLong("durationMs", 6000L),
                htmlFile = htmlFile,
                htmlLength = htmlFile.length(),
                assetCount = meta.optInt("assetCount", 0),
                downloadedAssets = meta.optInt("downloadedAssets", 0),
                failedAssets = meta.optInt("failedAssets", 0),
            )
        } catch (error: Exception) {
            diagnostics = diagnostics.copy(lastError = "cached: ${error.message}")
            null
        }
    }

    /**
     * Network and file work runs on the calling thread; returns null when startup media is
     * disabled and throws on any HTTP or parse failure.
     */
    fun refresh(): CachedStartup? {
        val clientId = persistentClientId()
        // Starts a fresh diagnostics record so values from an earlier run do not carry over.
        diagnostics = Diagnostics(clientId = clientId)
        log("refresh begin clientId=$clientId")
        try {
            val manifestPath = "${AppConfig.STARTUP_MANIFEST_PATH}?clientId=${clientId.urlEncode()}"
            val manifestResponse = api.get(manifestPath)
            diagnostics = diagnostics.copy(manifestStatus = "HTTP ${manifestResponse.status}")
            log("manifest HTTP ${manifestResponse.status} path=$manifestPath")
            logChunks("manifest.body", manifestResponse.body)
            // A non-2xx status throws here, is caught below, stored in lastError and rethrown to
            // the caller.
            if (manifestResponse.status !in 200..299) throw IllegalStateException("Startup manifest HTTP ${manifestResponse.status}")
            val manifest = envelopeData(manifestResponse.body)
            val enabled = manifest.optBoolean("enabled", false)
            val manifestHash = manifest.optString("hash")
            diagnostics = diagnostics.copy(
                enabled = enabled,
                manifestHash = manifestHash,
            )
            log(
                "manifest parsed enabled=$enabled hash=$manifestHash version=${manifest.optInt("version", 0)} durationMs=${manifest.optLong("durationMs", 0L)} packageUrl=${manifest.optString("packageUrl")}",
            )
            // Writes disabled meta and deletes the HTML so later cached() calls return null until
            // a new package is stored.
            if (!enabled) {
                startupDir.mkdirs()
                metaFile.writeText(
                    JSONObject()
                        .put("version", manifest.optInt("version", 0))
                        .put("hash", manifestHash)
                        .put("enabled", false)
                        .put("durationMs", 0)
                        .toString(2),
                )
                htmlFile.delete()
                return null
            }

            val current = cached()
            // A matching hash means the stored package is current, so no package request is made.
            if (current != null && current.hash == manifestHash) {
                diagnostics = diagnostics.copy(
                    packageStatus = "cache hit",
                    packageHash = current.hash,
                    htmlLength = current.htmlFile.length().toInt(),
                    assetCount = current.assetCount,
                    downloadedAssets = current.downloadedAssets,
                    failedAssets = current.failedAssets,
                    cachedPath = current.htmlFile.absolutePath,
                    htmlPreview = current.htmlFile.readText().take(900),
                )
                log("package cache hit hash=${current.hash} htmlLength=${current.htmlFile.length()} path=${current.htmlFile.absolutePath}")
                logChunks("cached.html", current.htmlFile.readText())
                return current
            }

            val packageUrl = manifest.optString("packageUrl")
                .ifBlank { AppConfig.STARTUP_PACKAGE_PATH }
            // Adds the client id only when the URL lacks one: "/pkg" becomes "/pkg?clientId=abc",
            // "/pkg?v=2" becomes "/pkg?v=2&clientId=abc".
            val resolvedPackageUrl = if (packageUrl.contains("clientId=")) {
                packageUrl
            } else {
                val separator = if (packageUrl.contains('?')) '&' else '?'
                "$packageUrl${separator}clientId=${clientId.urlEncode()}"
            }
            val packageResponse = api.get(resolvedPackageUrl)
            diagnostics = diagnostics.copy(packageStatus = "HTTP ${packageResponse.status}")
            log("package HTTP ${packageResponse.status} url=$resolvedPackageUrl")
            logChunks("package.body", packageResponse.body)
            if (packageResponse.status !in 200..299) throw IllegalStateException("Startup package HTTP ${packageResponse.status}")
            val data = envelopeData(packageResponse.body)
            // A package marked disabled returns null without touching the existing cache files; a
            // missing flag counts as enabled.
            if (!data.optBoolean("enabled", true)) return null
            cachePackage(data)
            // Reads the result back from disk so the returned value matches exactly what cached()
            // will return later.
            return cached().also {
                log("refresh complete cached=${it != null} htmlLength=${it?.htmlFile?.length() ?: 0} assets=${it?.assetCount ?: 0}")
            }
        } catch (error: Exception) {
            diagnostics = diagnostics.copy(lastError = error.toString())
            Log.e("RVRH_STARTUP", "refresh failed", error)
            throw error
        }
    }

    /**
     * Writes files in order: assets, then HTML, then meta, so meta's counts describe the HTML that
     * was just saved.
     */
    private fun cachePackage(data: JSONObject) {
        startupDir.mkdirs()
        var html = data.optString("html", "")
        val assets = data.optJSONArray("assets") ?: JSONArray()
        log("cachePackage hash=${data.optString("hash")} enabled=${data.optBoolean("enabled", true)} durationMs=${data.optLong("durationMs", 6000L)} htmlLength=${html.length} assetCount=${assets.length()}")
        logChunks("package.html.raw", html)
        var downloaded = 0
        var failed = 0
        for (index in 0 until assets.length()) {
            // Non-object entries and entries without token or url are skipped; they count toward
            // assetCount but toward neither downloaded nor failed.
            val asset = assets.optJSONObject(index) ?: continue
            val token = asset.optString("token")
            val url = asset.optString("url")
            if (token.isBlank() || url.isBlank()) continue
            try {
                val absoluteUrl = resolveAgainstBase(url)
                log("asset[$index] token=$token url=$url resolved=$absoluteUrl")
                val response = api.getBytes(absoluteUrl)
                if (response.status !in 200..299) {
                    failed += 1
                    log("asset[$index] HTTP ${response.status}")
                    // On a non-2xx reply the token becomes the original remote url, so the HTML
                    // still points somewhere.
                    html = html.replace(token, url)
                    continue
                }
                val extension = extensionFromContentType(response.contentType, absoluteUrl)
                // Names depend only on the index, so a later package overwrites the same files;
                // index 3 with a PNG gives asset-3.png.
                val target = File(startupDir, "asset-$index$extension")
                target.writeBytes(response.body)
                // Point the token in the HTML at the locally cached file
                val replacement = target.toURI().toString()
                // String.replace swaps every occurrence of the token, not just the first.
                html = html.replace(token, replacement)
                downloaded += 1
                log("asset[$index] cached=${target.absolutePath} bytes=${response.body.size}")
            } catch (exception: Exception) {
                failed += 1
                Log.e("RVRH_STARTUP", "asset[$index] failed", exception)
                // Fall back to the original remote URL
                html = html.replace(token, url)
            }
        }
        // Written as UTF-8 before meta.json, which cached() needs to see enabled before it returns
        // anything.
        htmlFile.writeText(html, Charsets.UTF_8)
        metaFile.writeText(
            JSONObject()
                .put("version", data.optInt("version", 0))
                .put("hash", data.optString("hash"))
                .put("enabled", data.optBoolean("enabled", true))
                .put("durationMs", data.optLong("durationMs", 6000L))
                .put("updatedAt", data.optString("updatedAt"))
                .put("assetCount", assets.length())
                .put("downloadedAssets", downloaded)
                .put("failedAssets", failed)
                .toString(2),
        )
        log("cachePackage wrote html=${htmlFile.absolutePath} chars=${html.length} downloaded=$downloaded failed=$failed")
        logChunks("package.html.final", html)
        diagnostics = diagnostics.copy(
            packageHash = data.optString("hash"),
            htmlLength = html.length,
            assetCount = assets.length(),
            downloadedAssets = downloaded,
            failedAssets = failed,
            cachedPath = htmlFile.absolutePath,
            htmlPreview = html.take(900),
        )
    }

    /**
     * Reuses the trimmed stored id and ignores read errors; called before refresh's try block, so
     * a failed write of a new UUID propagates without being recorded in diagnostics.
     */
    private fun persistentClientId(): String {
        try {
            if (clientIdFile.exists()) {
                val value = clientIdFile.readText().trim()
                if (value.isNotBlank()) return value
            }
        } catch (_: Exception) {
        }
        val generated = UUID.randomUUID().toString()
        clientIdFile.writeText(generated)
        return generated
    }

    /**
     * Resolution against "/" leaves URLs that have a scheme unchanged and turns "img/a.png" into
     * "/img/a.png"; an unparseable URL is returned as given.
     */
    private fun resolveAgainstBase(url: String): String {
        return try {
            URI("/").resolve(url).toString()
        } catch (_: Exception) {
            url
        }
    }

    private fun extensionFromContentType(contentType: String?, url: String): String {
        // Drops parameters and normalises case, so "image/PNG; charset=x" becomes "image/png".
        val clean = contentType.orEmpty().substringBefore(';').trim().lowercase()
        return when (clean) {
            "image/jpeg" -> ".jpg"
            "image/png" -> ".png"
            "" -> ""
            "image/gif" -> ".gif"
            "image/svg+xml" -> ".svg"
            "audio/mpeg" -> ".mp3"
            "audio/wav" -> ".wav"
            "audio/ogg" -> ".ogg"
            "video/mp4" -> ".mp4"
            else -> try {
                // Unknown content type: use the URL's file suffix when it looks sane
                val path = URI(url).path.orEmpty()
                val suffix = path.substringAfterLast('/', "").substringAfterLast('.', "")
                if (suffix.isBlank() || suffix.length >= 8) ".bin" else ".$suffix"
            } catch (_: Exception) {
                ".bin"
            }
        }
    }

    // Unwraps the API envelope, failing when it reports an unsuccessful request
    private fun envelopeData(json: String): JSONObject {
        val root = JSONObject(json)
        // Fails only when an ok field is present and false; a body with no ok field counts as
        // success.
        if (root.has("ok") && !root.optBoolean("ok", true)) {
            throw IllegalStateException(root.optString("message", "RVRH API request failed"))
        }
        // Falls back to the root object, so responses without a data wrapper are read the same
        // way.
        return root.optJSONObject("data") ?: root
    }

    /**
     * Form-encodes the value in UTF-8 so the client id is safe inside a query string.
     */
    private fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
}
