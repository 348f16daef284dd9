package com.dalbenor.books

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable slot contents (labels, titles and button texts) used by the screens in MainActivity.kt.
 */
internal object `ComposableSingletons$MainActivityKt` {
    /** Version label. */
    internal val `lambda$628398535`: @Composable () -> Unit = {
        Text(
            text = "Sample Reader  v${AppConfig.APP_VERSION}",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            style = MaterialTheme.typography.caption,
        )
    }

    /**
     * Each value is created once, when this object is first used, so screens pass the same lambda
     * instance on every recomposition instead of allocating a new one.
     */
    internal val `lambda$_1471654417`: @Composable () -> Unit = {
        Text("Username or email")
    }

    internal val `lambda$_1147954010`: @Composable () -> Unit = {
        Text("Password")
    }

    /**
     * Values typed RowScope.() -> Unit fit slots whose content is laid out in a Row, such as
     * button content. The plain () -> Unit values fit label and title slots.
     */
    internal val `lambda$1141802823`: @Composable RowScope.() -> Unit = {
        Text("Continue as Guest")
    }

    internal val `lambda$348217618`: @Composable RowScope.() -> Unit = {
        Text("Create account")
    }

    /**
     * Drawn in onPrimary so the text stays readable on a surface filled with the theme's primary
     * color.
     */
    internal val `lambda$595082377`: @Composable RowScope.() -> Unit = {
        Text(text = "Account", color = MaterialTheme.colors.onPrimary)
    }

    internal val `lambda$909748590`: @Composable RowScope.() -> Unit = {
        Text(text = "Sign out", color = MaterialTheme.colors.onPrimary)
    }

    internal val `lambda$_337750850`: @Composable () -> Unit = {
        Text(text = "Books")
    }

    internal val `lambda$_1853420299`: @Composable () -> Unit = {
        Text(text = "My Library")
    }

    internal val `lambda$_432751993`: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    internal val `lambda$509752058`: @Composable () -> Unit = {
        Text(text = "Book details")
    }

    /** Back arrow. */
    internal val `lambda$1648332316`: @Composable () -> Unit = {
        Text(text = "←", style = MaterialTheme.typography.h5)
    }

    internal val `lambda$1261969829`: @Composable RowScope.() -> Unit = {
        Text("Buy on Amazon")
    }

    internal val `lambda$1744772293`: @Composable RowScope.() -> Unit = {
        Text("Read Now")
    }

    internal val `lambda$1104474750`: @Composable RowScope.() -> Unit = {
        Text("Listen Now")
    }

    /**
     * Same text as `lambda$1261969829`, but a separate value, so editing one label leaves the
     * other unchanged.
     */
    internal val `lambda$_562555053`: @Composable RowScope.() -> Unit = {
        Text("Buy on Amazon")
    }

    internal val `lambda$507686940`: @Composable () -> Unit = {
        Text(text = "Book")
    }

    /** Back arrow. */
    internal val `lambda$_1084856258`: @Composable () -> Unit = {
        Text(text = "←", style = MaterialTheme.typography.h5)
    }

    internal val `lambda$_213129412`: @Composable RowScope.() -> Unit = {
        Text(text = "Read More")
    }

    internal val `lambda$_833587789`: @Composable () -> Unit = {
        Text(text = "Reader")
    }

    /** Back arrow. */
    internal val `lambda$_1773269931`: @Composable () -> Unit = {
        Text(text = "←", style = MaterialTheme.typography.h5)
    }

    internal val `lambda$2097898429`: @Composable RowScope.() -> Unit = {
        Text("Previous")
    }

    internal val `lambda$_1509934058`: @Composable RowScope.() -> Unit = {
        Text("▶ Listen")
    }

    internal val `lambda$_1563596229`: @Composable RowScope.() -> Unit = {
        Text("Next")
    }

    internal val `lambda$_801526671`: @Composable RowScope.() -> Unit = {
        Text("View Subscription Plans")
    }

    /**
     * Same text as `lambda$1104474750`, but typed () -> Unit, so it fits a slot without a RowScope
     * receiver.
     */
    internal val `lambda$_2079944422`: @Composable () -> Unit = {
        Text("Listen Now")
    }

    /** Back arrow. */
    internal val `lambda$_1949857092`: @Composable () -> Unit = {
        Text(text = "←", style = MaterialTheme.typography.h5)
    }

    /**
     * Shares its text with `lambda$1744772293`. Likewise `lambda$_1179178388` matches
     * `lambda$_801526671`. Each copy must be edited on its own.
     */
    internal val `lambda$_1649642917`: @Composable RowScope.() -> Unit = {
        Text("Read Now")
    }

    internal val `lambda$1860899458`: @Composable RowScope.() -> Unit = {
        Text("▶ Play Book")
    }

    internal val `lambda$_1179178388`: @Composable RowScope.() -> Unit = {
        Text("View Subscription Plans")
    }

    /**
     * These Previous/Next labels are separate from `lambda$2097898429` and `lambda$_1563596229`.
     * Both pairs need editing to keep the wording aligned.
     */
    internal val `lambda$_1447062061`: @Composable RowScope.() -> Unit = {
        Text("Previous")
    }

    internal val `lambda$_1912460214`: @Composable RowScope.() -> Unit = {
        Text("Read")
    }

    internal val `lambda$_114018607`: @Composable RowScope.() -> Unit = {
        Text("Next")
    }
}
