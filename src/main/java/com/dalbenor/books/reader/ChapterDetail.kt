/*
 * Chapter record linked to its book by bookId; readable and listenable default to false.
 */
package com.dalbenor.books.reader

data class ChapterDetail(
    val id: Int,
    val bookId: Int,
    val title: String,
    val content: String = "",
    val readable: Boolean = false,
    val listenable: Boolean = false,
    val teaser: String = "",
    val subscriptionUrl: String = ""
)
