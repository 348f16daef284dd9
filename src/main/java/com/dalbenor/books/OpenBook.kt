/*
 * Loads a book's chapters on the IO dispatcher and publishes the list, then requests the reader at
 * the first readable chapter or, failing that, at the first chapter.
 */
package com.dalbenor.books

import androidx.compose.runtime.MutableState
import com.dalbenor.books.books.BookItem
import com.dalbenor.books.reader.ChapterListItem
import com.dalbenor.books.reader.ReaderService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openBook(
    book: BookItem,
    reader: ReaderService,
    currentChapterList: MutableState<List<ChapterListItem>>,
    readerRequest: MutableState<ReaderRequest?>,
    error: MutableState<String?>
) {
    try {
        val list = withContext(Dispatchers.IO) { loadChapters(reader, book) }
        currentChapterList.value = list
        // Open the first readable chapter, falling back to the first chapter.
        val item = list.firstOrNull { it.readable } ?: list.firstOrNull()
        if (item != null) {
            // The index is found by id, so duplicate ids resolve to the first match; an empty list
            // leaves readerRequest unchanged.
            val index = list.indexOfFirst { it.id == item.id }
            readerRequest.value = ReaderRequest(book, item.id, index)
        }
    } catch (e: Exception) {
        // Failures are stored in error rather than thrown, and a null message gets the fixed
        // fallback text.
        error.value = e.message ?: "Could not open book."
    }
}
