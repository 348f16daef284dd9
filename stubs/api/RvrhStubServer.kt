// A small working stand-in for the app's WordPress web API (auth, books, startup, media), for tests and trying the app here.
package rvrh.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubStartupPage(var enabled: Boolean, var durationMs: Long, var html: String, val assets: MutableList<Pair<String, String>>)

class RvrhStubServer {
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    private val sessions = ConcurrentHashMap<String, String>()
    private val guests = ConcurrentHashMap<String, String>()
    private val owned = ConcurrentHashMap<String, MutableSet<Int>>()
    private val members = ConcurrentHashMap.newKeySet<String>()
    private val progressByKey = ConcurrentHashMap<String, JSONObject>()
    private var lastHash = ""
    private var version = 0
    private var updatedAt = ""

    val startup = StubStartupPage(true, 1500, StubData.STARTUP_HTML, StubData.startupAssets.toMutableList())
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(port: Int = 0): RvrhStubServer {
        System.setProperty("java.awt.headless", "true")
        pool = Executors.newFixedThreadPool(8)
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        server.createContext("/") { ex -> handle(ex) }
        server.executor = pool
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    fun grantBook(username: String, bookId: Int) {
        owned.computeIfAbsent(username) { ConcurrentHashMap.newKeySet() }.add(bookId)
    }

    fun grantMembership(username: String) {
        members.add(username)
    }

    fun progress(username: String, bookId: Int, mode: String): JSONObject? = progressByKey["$username/$bookId/$mode"]

    private fun handle(ex: HttpExchange) {
        try {
            route(ex)
        } catch (e: Exception) {
            fail(ex, if (e is JSONException) 400 else 500, e.message ?: "Server error.")
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val id = Regex("/(\\d{1,9})(?=/|$)").find(path)?.groupValues?.get(1)?.toInt() ?: 0
        val q = query(ex.requestURI.rawQuery)
        val user = ex.requestHeaders.getFirst("Authorization")?.substringAfter("Bearer ", "")?.trim()?.let { sessions[it] }
        when (ex.requestMethod + " " + path.replace(Regex("/\\d{1,9}(?=/|$)"), "/{id}")) {
            "POST /wp-json/rvrh-auth/v1/auth/login" -> login(ex, body(ex))
            "POST /wp-json/rvrh-auth/v1/auth/guest" -> guest(ex, body(ex))
            "GET /wp-json/rvrh-books/v1/catalog" -> list(ex, StubData.items, q)
            "GET /wp-json/rvrh-books/v1/library" ->
                if (user == null) fail(ex, 401, "Sign in to see your library.")
                else list(ex, StubData.items.filter { it.bookId in owned[user].orEmpty() }, q)
            "GET /wp-json/rvrh-books/v1/books/{id}" -> book(ex, id)
            "GET /wp-json/rvrh-books/v1/books/{id}/chapters" -> chapters(ex, id, user)
            "GET /wp-json/rvrh-books/v1/chapters/{id}" -> chapter(ex, id, user)
            "GET /wp-json/rvrh-books/v1/audio/{id}" -> audio(ex, id, user)
            "POST /wp-json/rvrh-books/v1/progress/{id}" -> saveProgress(ex, id, user, body(ex))
            "GET /wp-json/rvrh-startup/v1/manifest" -> manifest(ex)
            "GET /wp-json/rvrh-startup/v1/package" -> startupPackage(ex)
            else -> if (ex.requestMethod == "GET" && path.startsWith("/media/")) media(ex, path)
            else fail(ex, 404, "No route for ${ex.requestMethod} $path.")
        }
    }

    private fun login(ex: HttpExchange, b: JSONObject) {
        val login = b.optString("login").trim()
        val password = b.optString("password")
        if (login.isEmpty() || password.isEmpty()) return fail(ex, 400, "Login and password are required.")
        val u = StubData.users.find {
            (it.username.equals(login, true) || it.email.equals(login, true)) && it.password == password
        } ?: return fail(ex, 401, "Invalid username or password.")
        ok(ex, newSession(u.username, u.displayName, u.email, false))
    }

    private fun guest(ex: HttpExchange, b: JSONObject) {
        val key = b.optString("guestKey").trim()
        if (key.isEmpty()) return fail(ex, 400, "A guest key is required.")
        ok(ex, newSession(guests.computeIfAbsent(key) { "guest-" + it.take(8) }, "Guest", "", true))
    }

    private fun newSession(username: String, displayName: String, email: String, isGuest: Boolean): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        sessions[access] = username
        return JSONObject()
            .put("tokens", JSONObject().put("accessToken", access).put("refreshToken", refresh))
            .put("user", JSONObject().put("username", username).put("displayName", displayName).put("email", email).put("isGuest", isGuest))
    }

    private fun list(ex: HttpExchange, items: List<StubItem>, q: Map<String, String>) {
        var sorted = if (q["orderby"] == "id") items.sortedBy { it.id } else items.sortedBy { it.title.lowercase() }
        if (q["order"].equals("DESC", true)) sorted = sorted.reversed()
        val perPage = q["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 10
        ok(ex, JSONObject().put("items", JSONArray(sorted.take(perPage).map(::itemJson))))
    }

    private fun itemJson(item: StubItem): JSONObject {
        val book = StubData.books.find { it.id == item.bookId }
        val chs = chaptersOf(item.bookId)
        val cats = StubData.categories.filter { it.id in item.categoryIds }
            .map { JSONObject().put("id", it.id).put("name", it.name).put("slug", it.slug) }
        return JSONObject().put("id", item.id).put("bookId", item.bookId).put("productId", item.productId)
            .put("hasBook", book != null).put("title", item.title).put("bookTitle", book?.title ?: "")
            .put("excerpt", item.excerpt).put("imageUrl", "").put("price", item.price).put("currency", StubData.CURRENCY)
            .put("productUrl", item.productUrl).put("buyUrl", item.buyUrl).put("buyText", StubData.BUY_TEXT)
            .put("memberOnly", false).put("chapterCount", chs.size).put("audioChapterCount", chs.count { it.hasAudio })
            .put("categories", JSONArray(cats))
    }

    private fun book(ex: HttpExchange, id: Int) {
        val book = StubData.books.find { it.id == id } ?: return fail(ex, 404, "No book $id.")
        val item = StubData.items.find { it.bookId == id }
        val chs = chaptersOf(id)
        ok(ex, JSONObject().put("id", id).put("title", book.title).put("description", book.description).put("imageUrl", "")
            .put("buyUrl", item?.buyUrl ?: "").put("buyText", StubData.BUY_TEXT).put("productUrl", item?.productUrl ?: "")
            .put("chapterCount", chs.size).put("audioChapterCount", chs.count { it.hasAudio }))
    }

    private fun chapters(ex: HttpExchange, bookId: Int, user: String?) {
        if (StubData.books.none { it.id == bookId }) return fail(ex, 404, "No book $bookId.")
        val list = chaptersOf(bookId).mapIndexed { i, c ->
            JSONObject().put("id", c.id).put("order", i + 1).put("title", c.title).put("free", c.free)
                .put("readable", readable(user, c)).put("hasAudio", c.hasAudio).put("listenable", c.hasAudio && readable(user, c))
        }
        ok(ex, JSONObject().put("items", JSONArray(list)))
    }

    private fun chapter(ex: HttpExchange, id: Int, user: String?) {
        val c = StubData.chapters.find { it.id == id } ?: return fail(ex, 404, "No chapter $id.")
        val canRead = readable(user, c)
        val data = JSONObject().put("id", c.id).put("bookId", c.bookId).put("title", c.title)
            .put("readable", canRead).put("listenable", c.hasAudio && canRead)
        if (canRead) data.put("content", c.content)
        else data.put("content", "").put("teaser", c.content.substringAfter("<p>").substringBefore("</p>") + " …")
            .put("subscriptionUrl", StubData.SUBSCRIPTION_URL)
        ok(ex, data)
    }

    private fun audio(ex: HttpExchange, id: Int, user: String?) {
        val c = StubData.chapters.find { it.id == id } ?: return fail(ex, 404, "No chapter $id.")
        if (!c.hasAudio) return fail(ex, 403, "This chapter has no audio.")
        if (!readable(user, c)) return fail(ex, 403, "Buy this book or become a member to listen.")
        ok(ex, JSONObject().put("chapterId", c.id).put("title", c.title).put("audioUrl", "$baseUrl/media/chapter-${c.id}.wav"))
    }

    private fun saveProgress(ex: HttpExchange, bookId: Int, user: String?, b: JSONObject) {
        if (user == null) return fail(ex, 401, "Sign in to save progress.")
        if (StubData.books.none { it.id == bookId }) return fail(ex, 404, "No book $bookId.")
        val entry = JSONObject().put("chapter_id", b.optInt("chapter_id")).put("position", b.optInt("position"))
        progressByKey["$user/$bookId/${b.optString("mode", "read")}"] = entry
        ok(ex, entry)
    }

    private fun manifest(ex: HttpExchange) {
        val page = startup
        val hash = pageHash(page)
        val data = JSONObject().put("enabled", page.enabled).put("hash", hash).put("version", pageVersion(hash))
        if (page.enabled) data.put("durationMs", page.durationMs).put("packageUrl", "$baseUrl/wp-json/rvrh-startup/v1/package")
        ok(ex, data)
    }

    private fun startupPackage(ex: HttpExchange) {
        val page = startup
        val hash = pageHash(page)
        val assets = page.assets.map { (token, url) ->
            JSONObject().put("token", token).put("url", if (url.startsWith("/")) baseUrl + url else url)
        }
        ok(ex, JSONObject().put("enabled", page.enabled).put("hash", hash).put("version", pageVersion(hash))
            .put("durationMs", page.durationMs).put("updatedAt", updatedAt).put("html", page.html).put("assets", JSONArray(assets)))
    }

    private fun pageHash(page: StubStartupPage): String {
        val text = "${page.enabled}|${page.durationMs}|${page.html}|" + page.assets.joinToString("|") { "${it.first}=${it.second}" }
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    @Synchronized
    private fun pageVersion(hash: String): Int {
        if (hash != lastHash) {
            lastHash = hash
            version++
            updatedAt = Instant.now().toString()
        }
        return version
    }

    private fun media(ex: HttpExchange, path: String) {
        val chapterId = Regex("/media/chapter-(\\d{1,9})\\.wav").matchEntire(path)?.groupValues?.get(1)?.toInt()
        val c = StubData.chapters.find { it.id == chapterId && it.hasAudio }
        when {
            c != null -> send(ex, 200, "audio/wav", wav(330.0 + c.id % 8 * 55))
            path.endsWith(".png") && startup.assets.any { it.second == path || it.second == baseUrl + path } ->
                send(ex, 200, "image/png", png())
            else -> fail(ex, 404, "No media at $path.")
        }
    }

    private fun png(): ByteArray {
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x1F, 0x3B, 0x57); fillRect(0, 0, 96, 96); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun wav(hz: Double): ByteArray {
        val rate = 8000
        val buf = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + rate * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(rate * 2)
        for (i in 0 until rate) buf.putShort((sin(2 * PI * hz * i / rate) * 3000).toInt().toShort())
        return buf.array()
    }

    private fun chaptersOf(bookId: Int) = StubData.chapters.filter { it.bookId == bookId }

    private fun readable(user: String?, c: StubChapter) =
        c.free || (user != null && (user in members || c.bookId in owned[user].orEmpty()))

    private fun body(ex: HttpExchange) = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }

    private fun ok(ex: HttpExchange, data: Any) = json(ex, 200, JSONObject().put("ok", true).put("data", data))

    private fun fail(ex: HttpExchange, status: Int, message: String) =
        json(ex, status, JSONObject().put("ok", false).put("message", message))

    private fun json(ex: HttpExchange, status: Int, body: JSONObject) =
        send(ex, status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = RvrhStubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println(server.baseUrl)
}
