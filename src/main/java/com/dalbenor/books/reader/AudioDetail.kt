/*
 * Immutable record pairing a chapter id with a title and audio URL.
 */
package com.dalbenor.books.reader

data class AudioDetail(
    val chapterId: Int,
    val title: String = "",
    val audioUrl: String = ""
)
