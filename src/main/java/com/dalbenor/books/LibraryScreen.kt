/*
 * Routes the signed-in part of the app among the shelf, the two book pages, the reader and the
 * listener by testing shared state in a fixed order, with no back stack. LibraryScreen owns that
 * state. Its read and listen lambdas launch openBook and openListener with the states they are
 * given, and the child screens' callbacks set or clear the same states to move between screens.
 * ShelfScreen loads the books for the chosen ShelfMode and lists them with categoryGroups.
 * BookDetailScreen loads one book's detail, while BookScreen shows only the item's excerpt.
 * BackScreen and ErrorText give the other screens a common frame and error line.
 */
package com.dalbenor.books

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Scaffold
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalbenor.books.books.BookCategory
import com.dalbenor.books.books.BookItem
import com.dalbenor.books.books.BooksService
import com.dalbenor.books.reader.BookDetailData
import com.dalbenor.books.reader.ChapterListItem
import com.dalbenor.books.reader.ReaderService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The signed-in part of the app: the shelves, and the book, reader and listen screens they open.
 */
@Composable
internal fun LibraryScreen(
    booksService: BooksService,
    readerService: ReaderService,
    onOpenUrl: (String) -> Unit,
    onSignOut: () -> Unit
) {
    // Coroutines started here keep running after the click that launched them returns. They are
    // cancelled only when LibraryScreen leaves composition.
    val scope = rememberCoroutineScope()
    // Held here rather than in ShelfScreen because ShelfScreen leaves composition while a book is
    // open. Keeping it here means the chosen tab is still selected on return.
    val mode = remember { mutableStateOf(ShelfMode.Catalog) }
    var selected by remember { mutableStateOf<BookItem?>(null) }
    // One chapter list shared by the reader and the listener. Both receive
    // currentChapterList.value, so moving from one to the other keeps the same list.
    val currentChapterList = remember { mutableStateOf<List<ChapterListItem>>(emptyList()) }
    // A non-null request shows the reader ahead of every other screen.
    val readerRequest = remember { mutableStateOf<ReaderRequest?>(null) }
    val chapterListBook = remember { mutableStateOf<BookItem?>(null) }
    // The listener shows only while both chapterListBook and this id are non-null. Its onBack
    // clears both.
    val audioChapterId = remember { mutableStateOf<Int?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Clears any earlier message before the new attempt, so an old error does not sit above the
    // next screen. openBook gets the chapter-list, reader-request and error states to work with.
    val read: (BookItem) -> Unit = { book ->
        error.value = null
        scope.launch { openBook(book, readerService, currentChapterList, readerRequest, error) }
    }
    val listen: (BookItem) -> Unit = { book ->
        error.value = null
        scope.launch { openListener(book, readerService, currentChapterList, chapterListBook, audioChapterId, error) }
    }
    // Copied into locals so the when below can smart-cast them. Reads through MutableState.value
    // or a delegated var cannot be smart-cast.
    val request = readerRequest.value
    val listenBook = chapterListBook.value
    val audioId = audioChapterId.value
    val item = selected
    Column(Modifier.fillMaxSize()) {
        error.value?.let { ErrorText(it) }
        when {
            // The order is the navigation rule: reader beats listener, listener beats the book
            // pages, and the book pages beat the shelf. Listen's onRead therefore shows the reader
            // while the listener state stays set. Backing out of the reader then lands on the same
            // listener. The reader's onListen fills the listener state before clearing its own
            // request.
            request != null -> ReaderScreen(
                request, currentChapterList.value, readerService, onOpenUrl,
                onListen = { chapterId ->
                    chapterListBook.value = request.book
                    audioChapterId.value = chapterId
                    readerRequest.value = null
                },
                onBack = { readerRequest.value = null }
            )
            // Backing out clears both listener states. That falls through to the book page if one
            // is still selected, otherwise to the shelf.
            listenBook != null && audioId != null -> ListenScreen(
                listenBook, audioId, currentChapterList.value, readerService, onOpenUrl,
                onRead = { readerRequest.value = it },
                onReadNow = { read(listenBook) },
                onBack = {
                    chapterListBook.value = null
                    audioChapterId.value = null
                }
            )
            // hasBook picks the detail page with Read and Listen. An item without it gets the
            // excerpt page.
            item != null && item.hasBook -> BookDetailScreen(
                item, readerService, onOpenUrl,
                onRead = { read(item) },
                onListen = { listen(item) },
                onBack = { selected = null }
            )
            item != null -> BookScreen(item, onOpenUrl) { selected = null }
            else -> ShelfScreen(booksService, mode, onOpenUrl, onSignOut) {
                error.value = null
                selected = it
            }
        }
    }
}

/** Books by category; a book in several categories is listed under each. */
internal fun categoryGroups(books: List<BookItem>): List<CategoryGroup> =
    books.flatMap { book -> book.categories.ifEmpty { listOf(BookCategory(0, "Other", "other")) }.map { it to book } }
        .groupBy({ it.first }, { it.second })
        .map { (category, items) -> CategoryGroup(category, items) }

/**
 * Lists the books of the selected tab, grouped by category, under a bar with account and sign-out
 * buttons. Failed loads offer a retry.
 */
@Composable
private fun ShelfScreen(
    booksService: BooksService,
    mode: MutableState<ShelfMode>,
    onOpenUrl: (String) -> Unit,
    onSignOut: () -> Unit,
    onOpen: (BookItem) -> Unit
) {
    // Null means a load is in flight and is drawn as a spinner. An empty list is a finished load
    // with nothing in it.
    var books by remember { mutableStateOf<List<BookItem>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Exists only as an effect key: incrementing it reruns the load for the same mode.
    var attempt by remember { mutableIntStateOf(0) }
    // A tab switch or retry cancels the running load and starts a new one. Resetting books and
    // error first shows the spinner instead of the previous tab's list.
    LaunchedEffect(mode.value, attempt) {
        books = null
        error = null
        try {
            // loadShelf runs on Dispatchers.IO, off the main thread. The result is assigned back
            // in the effect's own context.
            books = withContext(Dispatchers.IO) { loadShelf(mode.value, booksService) }
        } catch (e: CancellationException) {
            // A restarted load: the new one reports its own result.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes the on-screen message. A message-less exception falls back
            // to the fixed text.
            error = e.message ?: "Could not load books."
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text(AppConfig.APP_NAME) }, actions = {
            TextButton(
                onClick = { onOpenUrl(AppConfig.ACCOUNT_URL) },
                content = ComposableSingletons.accountText
            )
            TextButton(onClick = onSignOut, content = ComposableSingletons.signOutText)
        })
    }) { padding ->
        Column(Modifier.padding(padding)) {
            // The selected tab index is the ShelfMode ordinal. This relies on the tabs below being
            // listed in the same order as the enum's values, Catalog first.
            TabRow(selectedTabIndex = mode.value.ordinal) {
                Tab(
                    selected = mode.value == ShelfMode.Catalog,
                    onClick = { mode.value = ShelfMode.Catalog },
                    text = ComposableSingletons.booksTabText
                )
                Tab(
                    selected = mode.value == ShelfMode.Library,
                    onClick = { mode.value = ShelfMode.Library },
                    text = ComposableSingletons.myLibraryTabText
                )
            }
            // Locals allow smart casts of the delegated books and error below.
            val list = books
            val message = error
            // An error takes precedence over both the spinner and the list.
            when {
                message != null -> Column(Modifier.padding(16.dp)) {
                    ErrorText(message)
                    Button(onClick = { attempt++ }, content = ComposableSingletons.retryText)
                }
                list == null -> CircularProgressIndicator(Modifier.padding(16.dp))
                list.isEmpty() -> Text("No books here yet.", Modifier.padding(16.dp))
                else -> LazyColumn {
                    // categoryGroups keeps categories in first-seen order and puts a book with no
                    // categories under a BookCategory(0, "Other", "other"). Books [X in A and B, Y
                    // in none, Z in A] give A: X, Z; then B: X; then Other: Y.
                    categoryGroups(list).forEach { group ->
                        item { Text(group.category.name, Modifier.padding(16.dp, 12.dp), style = MaterialTheme.typography.h6) }
                        // A book in several categories gets one row under each. Every such row
                        // opens the same book.
                        items(group.books) { book -> BookRow(book) { onOpen(book) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun BookRow(book: BookItem, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is part of the touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        CoverPlaceholder()
        Column {
            Text(book.title, style = MaterialTheme.typography.subtitle1)
            // The price line appears only for a non-blank price, followed by the currency.
            if (book.price.isNotBlank()) Text("${book.price} ${book.currency}", style = MaterialTheme.typography.caption)
        }
    }
}

/** Covers are not fetched: every book shows this plain placeholder. */
@Composable
private fun CoverPlaceholder() {
    Box(Modifier.size(40.dp, 56.dp).background(Color(0xFF3F51B5)))
}

/**
 * Shared with the reader and listener screens, so every error line uses the theme's error colour
 * and the same padding.
 */
@Composable
internal fun ErrorText(message: String) {
    Text(message, Modifier.padding(16.dp, 8.dp), color = MaterialTheme.colors.error)
}

/** A title and a back arrow, both from ComposableSingletons, over a scrolling column. */
@Composable
internal fun BackScreen(
    title: @Composable () -> Unit,
    arrow: @Composable () -> Unit,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The Scaffold's padding is applied outside the scroll, so content never slides under the bar.
    // The 16dp inner padding comes after the scroll and moves with the content.
    Scaffold(topBar = {
        TopAppBar(title = title, navigationIcon = { IconButton(onClick = onBack, content = arrow) })
    }) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/**
 * Loads the detail of a readable book and offers Buy, Read and Listen. Read and Listen are handed
 * back to LibraryScreen's read and listen.
 */
@Composable
private fun BookDetailScreen(
    item: BookItem,
    readerService: ReaderService,
    onOpenUrl: (String) -> Unit,
    onRead: () -> Unit,
    onListen: () -> Unit,
    onBack: () -> Unit
) {
    var detail by remember { mutableStateOf<BookDetailData?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on bookId, so a different book starts a new load.
    LaunchedEffect(item.bookId) {
        try {
            detail = withContext(Dispatchers.IO) { readerService.loadBookDetail(item.bookId) }
        } catch (e: Exception) {
            // A message-less failure falls back to the fixed text. Setting error also hides the
            // spinner below.
            error = e.message ?: "Could not load book."
        }
    }
    BackScreen(
        ComposableSingletons.bookDetailsTitle,
        ComposableSingletons.bookDetailsBackArrow,
        onBack
    ) {
        error?.let { ErrorText(it) }
        val book = detail
        // The spinner shows only while there is neither a detail nor an error.
        if (book == null) {
            if (error == null) CircularProgressIndicator()
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CoverPlaceholder()
                Column {
                    Text(book.title, style = MaterialTheme.typography.h5)
                    Text("${book.chapterCount} chapters · ${book.audioChapterCount} with audio")
                }
            }
            // This button and the outlined one below open the same buyUrl.
            Button(onClick = { onOpenUrl(book.buyUrl) }, content = ComposableSingletons.bookDetailsBuyText)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = onRead, content = ComposableSingletons.bookDetailsReadNowText)
                OutlinedButton(onClick = onListen, content = ComposableSingletons.bookDetailsListenNowText)
            }
            Text(book.description)
            OutlinedButton(onClick = { onOpenUrl(book.buyUrl) }, content = ComposableSingletons.bookDetailsSecondBuyText)
        }
    }
}

/** An item without a book to read: its excerpt, and "Read More" opens its product page. */
@Composable
private fun BookScreen(item: BookItem, onOpenUrl: (String) -> Unit, onBack: () -> Unit) {
    // Unlike BookDetailScreen, nothing is loaded here. Everything shown comes from the shelf's
    // BookItem.
    BackScreen(
        ComposableSingletons.bookScreenTitle,
        ComposableSingletons.bookScreenBackArrow,
        onBack
    ) {
        Text(item.title, style = MaterialTheme.typography.h5)
        Text(item.excerpt)
        Button(
            onClick = { onOpenUrl(item.productUrl) },
            content = ComposableSingletons.bookScreenReadMoreText
        )
    }
}
