package com.dalbenor.books

/**
 * File-private: only declarations in ShelfMode.kt can refer to it.
 */
private enum class ShelfMode {
    Catalog,
    Library
}
