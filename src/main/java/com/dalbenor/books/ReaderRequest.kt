package com.dalbenor.books

import com.dalbenor.books.books.BookItem

/**
 * Bundles a book with a chapter's id and its index position.
 */
data class ReaderRequest(
    val book: BookItem,
    val chapterId: Int,
    val chapterIndex: Int
)
