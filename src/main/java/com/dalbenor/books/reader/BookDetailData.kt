/*
 * Immutable book record where only id is required; strings default empty and both counts zero.
 */
package com.dalbenor.books.reader

data class BookDetailData(
    val id: Int,
    val title: String = "",
    val description: String = "",
    val imageUrl: String = "",
    val buyUrl: String = "",
    val buyText: String = "",
    val productUrl: String = "",
    val chapterCount: Int = 0,
    val audioChapterCount: Int = 0
)
