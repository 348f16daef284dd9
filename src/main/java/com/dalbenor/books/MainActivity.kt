/*
 * Builds the app's objects at launch. It creates one API client and one session store, shares them
 * among the authentication, books and reader services, and passes those services to the Compose
 * root inside the app theme.
 */
package com.dalbenor.books

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import com.dalbenor.books.auth.AuthenticationService
import com.dalbenor.books.auth.SessionStore
import com.dalbenor.books.books.BooksService
import com.dalbenor.books.data.GuestIdentityStore
import com.dalbenor.books.network.RvrhApiClient
import com.dalbenor.books.reader.ReaderService
import com.dalbenor.books.startup.StartupMediaService
import com.dalbenor.books.ui.theme.RvrhBooksTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are created on every onCreate, so recreating the activity, for example on
        // rotation, builds new clients and a new SessionStore.
        val apiClient = RvrhApiClient()
        val sessionStore = SessionStore()
        val guestIdentityStore = GuestIdentityStore(applicationContext)
        val authenticationService = AuthenticationService(apiClient, guestIdentityStore, sessionStore)
        val booksService = BooksService(apiClient, sessionStore)
        val readerService = ReaderService(apiClient, sessionStore)
        setContent {
            RvrhBooksTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // StartupMediaService is built here inside setContent. onOpenUrl parses the
                    // string and sends an ACTION_VIEW intent so the system picks an app to show
                    // it.
                    RvrhBooksApp(
                        authenticationService = authenticationService,
                        booksService = booksService,
                        startupMediaService = StartupMediaService(applicationContext),
                        readerService = readerService,
                        onOpenUrl = { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    )
                }
            }
        }
    }
}
