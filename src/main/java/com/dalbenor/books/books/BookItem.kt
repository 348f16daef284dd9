/*
 * Holds one catalog or library entry as BooksService builds it from JSON; price stays a string
 * beside its currency, and categories default to an empty list.
 */
package com.dalbenor.books.books

data class BookItem(
    val id: Int,
    val bookId: Int,
    val productId: Int,
    val hasBook: Boolean,
    val title: String,
    val bookTitle: String,
    val excerpt: String,
    val imageUrl: String,
    val price: String,
    val currency: String,
    val productUrl: String,
    val buyUrl: String,
    val buyText: String,
    val memberOnly: Boolean,
    val chapterCount: Int,
    val audioChapterCount: Int,
    val categories: List<BookCategory> = emptyList()
)
