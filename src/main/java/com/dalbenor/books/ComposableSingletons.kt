package com.dalbenor.books

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable slot contents (labels, titles and button texts) used by the app's screens.
 */
internal object ComposableSingletons {
    /** Version label. */
    internal val versionLabel: @Composable () -> Unit = {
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
    internal val usernameOrEmailLabel: @Composable () -> Unit = {
        Text("Username or email")
    }

    internal val passwordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    /**
     * Values typed RowScope.() -> Unit fit slots whose content is laid out in a Row, such as
     * button content. The plain () -> Unit values fit label and title slots.
     */
    internal val continueAsGuestText: @Composable RowScope.() -> Unit = {
        Text("Continue as Guest")
    }

    internal val createAccountText: @Composable RowScope.() -> Unit = {
        Text("Create account")
    }

    /**
     * Drawn in onPrimary so the text stays readable on a surface filled with the theme's primary
     * color.
     */
    internal val accountText: @Composable RowScope.() -> Unit = {
        Text(text = "Account", color = MaterialTheme.colors.onPrimary)
    }

    internal val signOutText: @Composable RowScope.() -> Unit = {
        Text(text = "Sign out", color = MaterialTheme.colors.onPrimary)
    }

    internal val booksTabText: @Composable () -> Unit = {
        Text(text = "Books")
    }

    internal val myLibraryTabText: @Composable () -> Unit = {
        Text(text = "My Library")
    }

    internal val retryText: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    internal val bookDetailsTitle: @Composable () -> Unit = {
        Text(text = "Book details")
    }

    /** Back arrow. */
    internal val bookDetailsBackArrow: @Composable () -> Unit = {
        Text(text = "←", style = MaterialTheme.typography.h5)
    }

    internal val bookDetailsBuyText: @Composable RowScope.() -> Unit = {
        Text("Buy on Amazon")
    }

    internal val bookDetailsReadNowText: @Composable RowScope.() -> Unit = {
        Text("Read Now")
    }

    internal val bookDetailsListenNowText: @Composable RowScope.() -> Unit = {
        Text("Listen Now")
    }

    /**
     * Same text as [bookDetailsBuyText], but a separate value, so editing one label leaves the
     * other unchanged.
     */
    internal val bookDetailsSecondBuyText: @Composable RowScope.() -> Unit = {
        Text("Buy on Amazon")
    }

    internal val bookScreenTitle: @Composable () -> Unit = {
        Text(text = "Book")
    }

    /** Back arrow. */
    internal val bookScreenBackArrow: @Composable () -> Unit = {
        Text(text = "←", style = MaterialTheme.typography.h5)
    }

    internal val bookScreenReadMoreText: @Composable RowScope.() -> Unit = {
        Text(text = "Read More")
    }

    internal val readerTitle: @Composable () -> Unit = {
        Text(text = "Reader")
    }

    /** Back arrow. */
    internal val readerBackArrow: @Composable () -> Unit = {
        Text(text = "←", style = MaterialTheme.typography.h5)
    }

    internal val readerPreviousText: @Composable RowScope.() -> Unit = {
        Text("Previous")
    }

    internal val readerListenText: @Composable RowScope.() -> Unit = {
        Text("▶ Listen")
    }

    internal val readerNextText: @Composable RowScope.() -> Unit = {
        Text("Next")
    }

    internal val readerSubscriptionText: @Composable RowScope.() -> Unit = {
        Text("View Subscription Plans")
    }

    /**
     * Same text as [bookDetailsListenNowText], but typed () -> Unit, so it fits a slot without a RowScope
     * receiver.
     */
    internal val listenTitle: @Composable () -> Unit = {
        Text("Listen Now")
    }

    /** Back arrow. */
    internal val listenBackArrow: @Composable () -> Unit = {
        Text(text = "←", style = MaterialTheme.typography.h5)
    }

    /**
     * Shares its text with [bookDetailsReadNowText]. Likewise [listenSubscriptionText] matches
     * [readerSubscriptionText]. Each copy must be edited on its own.
     */
    internal val listenReadNowText: @Composable RowScope.() -> Unit = {
        Text("Read Now")
    }

    internal val listenPlayText: @Composable RowScope.() -> Unit = {
        Text("▶ Play Book")
    }

    internal val listenSubscriptionText: @Composable RowScope.() -> Unit = {
        Text("View Subscription Plans")
    }

    /**
     * These Previous/Next labels are separate from [readerPreviousText] and [readerNextText].
     * Both pairs need editing to keep the wording aligned.
     */
    internal val listenPreviousText: @Composable RowScope.() -> Unit = {
        Text("Previous")
    }

    internal val listenReadText: @Composable RowScope.() -> Unit = {
        Text("Read")
    }

    internal val listenNextText: @Composable RowScope.() -> Unit = {
        Text("Next")
    }
}
