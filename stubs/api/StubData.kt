// The stand-in API's own data: users, categories, books, chapters, catalog items and the startup page.
package rvrh.stub

class StubUser(val username: String, val email: String, val displayName: String, val password: String)
class StubCategory(val id: Int, val name: String, val slug: String)
class StubBook(val id: Int, val title: String, val description: String)
class StubChapter(val id: Int, val bookId: Int, val title: String, val free: Boolean, val hasAudio: Boolean, val content: String)
class StubItem(
    val id: Int, val productId: Int, val bookId: Int, val title: String, val excerpt: String, val price: String,
    val productUrl: String, val buyUrl: String, val categoryIds: List<Int>,
)

object StubData {
    const val SHOP = "https://shop.example"
    const val SUBSCRIPTION_URL = "$SHOP/membership/"
    const val CURRENCY = "USD"
    const val BUY_TEXT = "Buy the paperback"

    val users = listOf(
        StubUser("alice", "alice@mail.example", "Alice Reed", "lantern-42"),
        StubUser("bruno", "bruno@mail.example", "Bruno Costa", "river-stone-7"),
    )

    val categories = listOf(
        StubCategory(11, "Fiction", "fiction"),
        StubCategory(12, "History", "history"),
        StubCategory(13, "Extras", "extras"),
    )

    val books = listOf(
        StubBook(101, "The Lantern Keeper", "<p>A keeper of a northern lighthouse finds letters hidden in the lamp room.</p>"),
        StubBook(102, "Morning at Alder Bay", "<p>Five summers in a fishing village, told by the ferry's pilot.</p>"),
        StubBook(103, "Salt and Stone", "<p>A short history of the salt roads and the towns they built.</p>"),
    )

    val chapters = listOf(
        StubChapter(1011, 101, "The Lamp Room", free = true, hasAudio = true,
            "<p>The stairs counted one hundred and twelve steps.</p><p>At the top the lamp was cold.</p>"),
        StubChapter(1012, 101, "Letters in the Wall", free = true, hasAudio = false,
            "<p>Behind a loose brick lay a bundle of letters.</p><p>None of them had been opened.</p>"),
        StubChapter(1013, 101, "The Storm Log", free = false, hasAudio = true,
            "<p>The log for the night of the storm was missing a page.</p><p>Someone had torn it out.</p>"),
        StubChapter(1014, 101, "Landfall", free = false, hasAudio = false,
            "<p>The boat reached the harbour at first light.</p><p>The keeper was waiting.</p>"),
        StubChapter(1021, 102, "The Ferry", free = true, hasAudio = false,
            "<p>The ferry left at six, whatever the weather.</p><p>Its pilot never missed a day.</p>"),
        StubChapter(1022, 102, "Nets", free = false, hasAudio = true,
            "<p>Mending nets took the whole of June.</p><p>The children learned the knots first.</p>"),
        StubChapter(1031, 103, "The First Road", free = true, hasAudio = true,
            "<p>Salt was carried inland on foot long before there were carts.</p><p>The paths became roads.</p>"),
        StubChapter(1032, 103, "Market Towns", free = false, hasAudio = true,
            "<p>Where two salt roads met, a market grew.</p><p>Some of those markets still open on Tuesdays.</p>"),
        StubChapter(1033, 103, "Tolls", free = false, hasAudio = false,
            "<p>Every bridge charged a toll in salt.</p><p>The ledgers survive in three archives.</p>"),
    )

    val items = listOf(
        StubItem(501, 901, 101, "The Lantern Keeper", "A lighthouse, a cold lamp and unopened letters.", "12.99",
            "$SHOP/product/the-lantern-keeper/", "$SHOP/buy/the-lantern-keeper", listOf(11)),
        StubItem(502, 902, 102, "Morning at Alder Bay", "Five summers on the ferry.", "9.99",
            "$SHOP/product/morning-at-alder-bay/", "$SHOP/buy/morning-at-alder-bay", listOf(11)),
        StubItem(503, 903, 103, "Salt and Stone", "How salt roads made towns.", "14.50",
            "$SHOP/product/salt-and-stone/", "$SHOP/buy/salt-and-stone", listOf(12)),
        StubItem(504, 904, 0, "Field Notes Journal", "A lined notebook for reading notes, sold in print only.", "6.00",
            "$SHOP/product/field-notes-journal/", "$SHOP/buy/field-notes-journal", listOf(13)),
    )

    const val STARTUP_HTML = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>RVRH Books</title></head>" +
        "<body style=\"margin:0;background:#1f3b57;color:#fff;text-align:center\">" +
        "<img src=\"{{logo}}\" alt=\"RVRH Books\" width=\"96\" height=\"96\"><h1>RVRH Books</h1></body></html>"
    val startupAssets = listOf("{{logo}}" to "/media/startup-logo.png")
}
