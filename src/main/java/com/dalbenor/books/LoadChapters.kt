/*
 * Fetches a book's chapter list from the reader service by its bookId; both open flows rely on it.
 */
package com.dalbenor.books

import com.dalbenor.books.books.BookItem
import com.dalbenor.books.reader.ChapterListItem
import com.dalbenor.books.reader.ReaderService

suspend fun loadChapters(service: ReaderService, book: BookItem): List<ChapterListItem> {
    return service.loadChapterList(book.bookId)
}
