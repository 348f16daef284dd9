package com.dalbenor.books

/**
 * Two-way choice between the Catalog and Library shelf views.
 */
enum class ShelfMode {
    Catalog,
    Library
}
