/*
 * Supplies a Material theme for composable content, always using the light color palette.
 */
package com.dalbenor.books.ui.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable

@Composable
fun RvrhBooksTheme(content: @Composable () -> Unit) {
    // Typography and shapes stay at Material defaults, since only colors are passed.
    MaterialTheme(
        colors = lightColors(),
        content = content
    )
}
