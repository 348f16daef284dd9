/*
 * Chapter entry carrying an order value; all four boolean flags default to false.
 */
package com.dalbenor.books.reader

data class ChapterListItem(
    val id: Int,
    val order: Int,
    val title: String,
    val free: Boolean = false,
    val readable: Boolean = false,
    val hasAudio: Boolean = false,
    val listenable: Boolean = false
)
