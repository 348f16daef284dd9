/*
 * Loads a book's chapters on the IO dispatcher, records the list and its book, then selects an
 * audio chapter, preferring one that is also listenable.
 */
package com.dalbenor.books

import androidx.compose.runtime.MutableState
import com.dalbenor.books.books.BookItem
import com.dalbenor.books.reader.ChapterListItem
import com.dalbenor.books.reader.ReaderService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openListener(
    book: BookItem,
    reader: ReaderService,
    currentChapterList: MutableState<List<ChapterListItem>>,
    chapterListBook: MutableState<BookItem?>,
    audioChapterId: MutableState<Int?>,
    error: MutableState<String?>
) {
    try {
        val list = withContext(Dispatchers.IO) { loadChapters(reader, book) }
        currentChapterList.value = list
        chapterListBook.value = book
        // Prefer a listenable audio chapter, otherwise any chapter with audio.
        val item = list.firstOrNull { it.hasAudio && it.listenable }
            ?: list.firstOrNull { it.hasAudio }
        // If no chapter has audio, audioChapterId keeps its previous value even though the list
        // and book were already replaced.
        if (item != null) {
            audioChapterId.value = item.id
        }
    } catch (e: Exception) {
        // Errors are stored in error instead of propagating, with fixed text when the message is
        // null.
        error.value = e.message ?: "Could not open listener."
    }
}
