package com.dalbenor.books

import com.dalbenor.books.books.BookCategory
import com.dalbenor.books.books.BookItem

/**
 * Pairs one BookCategory with the list of BookItem entries grouped under it.
 */
data class CategoryGroup(
    val category: BookCategory,
    val books: List<BookItem>
)
