package com.dalbenor.books

import com.dalbenor.books.books.BookCategory
import com.dalbenor.books.books.BookItem

/**
 * File-private, so only code in CategoryGroup.kt can use it.
 */
private data class CategoryGroup(
    val category: BookCategory,
    val books: List<BookItem>
)
