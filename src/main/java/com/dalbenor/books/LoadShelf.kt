/*
 * Returns the catalog for ShelfMode.Catalog and the library for every other mode.
 */
package com.dalbenor.books

import com.dalbenor.books.books.BookItem
import com.dalbenor.books.books.BooksService

suspend fun loadShelf(mode: ShelfMode, books: BooksService): List<BookItem> {
    return if (mode == ShelfMode.Catalog) books.catalog() else books.library()
}
