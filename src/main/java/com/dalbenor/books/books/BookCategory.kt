/*
 * Holds one category's id, name and slug as attached to a BookItem.
 */
package com.dalbenor.books.books

data class BookCategory(
    val id: Int,
    val name: String,
    val slug: String
)
