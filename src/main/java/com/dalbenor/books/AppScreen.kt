package com.dalbenor.books

/**
 * Lists the three top-level screen states: Splash, Login and Library.
 */
enum class AppScreen {
    Splash,
    Login,
    Library
}
