/*
 * Runs the app's top-level flow from one AppScreen state: the splash, then sign-in, then the
 * library. There is no back stack. Each switch replaces the shown screen, so state remembered
 * inside the old screen is lost. LoginScreen runs a named or guest sign-in through
 * AuthenticationService off the main thread and reports only success. Sign-out from the library
 * calls AuthenticationService.signOut and returns to the sign-in screen.
 */
package com.dalbenor.books

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dalbenor.books.auth.AuthenticationService
import com.dalbenor.books.books.BooksService
import com.dalbenor.books.reader.ReaderService
import com.dalbenor.books.startup.StartupMediaService
import com.dalbenor.books.ui.splash.RvrhSplashScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's top level: the startup page, then Login, then the Library with the screens it opens.
 */
@Composable
fun RvrhBooksApp(
    authenticationService: AuthenticationService,
    booksService: BooksService,
    startupMediaService: StartupMediaService,
    readerService: ReaderService,
    onOpenUrl: (String) -> Unit
) {
    // Starts at Splash, and the splash only ever moves forward. Sign-out is the one way back, and
    // it goes to Login, not to Splash.
    var screen by remember { mutableStateOf(AppScreen.Splash) }
    when (screen) {
        AppScreen.Splash -> RvrhSplashScreen(startupMediaService) { screen = AppScreen.Login }
        AppScreen.Login -> LoginScreen(authenticationService, onOpenUrl) { screen = AppScreen.Library }
        AppScreen.Library -> LibraryScreen(booksService, readerService, onOpenUrl) {
            // signOut runs synchronously on the calling thread, before the screen switches to
            // Login.
            authenticationService.signOut()
            screen = AppScreen.Login
        }
    }
}

@Composable
private fun LoginScreen(
    authenticationService: AuthenticationService,
    onOpenUrl: (String) -> Unit,
    onSignedIn: () -> Unit
) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // True while a sign-in runs. It disables both buttons, so one screen never has two sign-ins
    // running at once.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Runs a sign-in off the main thread; a failure's message stays on this screen.
    val signIn: (suspend () -> Unit) -> Unit = { action ->
        busy = true
        message = null
        scope.launch {
            // onSignedIn is reached only if the action returns normally. It runs back in the
            // composition scope's context after withContext.
            try {
                withContext(Dispatchers.IO) { action() }
                onSignedIn()
            } catch (e: Exception) {
                // The failure's own message is shown. A message-less exception falls back to the
                // fixed text.
                message = e.message ?: "Sign in failed."
            } finally {
                // Runs on success, failure and cancellation, so the buttons are enabled again in
                // every case.
                busy = false
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(AppConfig.APP_NAME, style = MaterialTheme.typography.h4)
        // Composed directly, as a composable call.
        ComposableSingletons.versionLabel()
        OutlinedTextField(
            value = login,
            onValueChange = { login = it },
            label = ComposableSingletons.usernameOrEmailLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = ComposableSingletons.passwordLabel,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        message?.let { Text(it, color = MaterialTheme.colors.error) }
        Button(
            onClick = { signIn { authenticationService.login(login.trim(), password) } },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (busy) "Signing in…" else "Sign in") }
        OutlinedButton(
            onClick = { signIn { authenticationService.continueAsGuest() } },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletons.continueAsGuestText
        )
        // Leaves the app through onOpenUrl. LoginTest checks that AppConfig.REGISTER_URL is what
        // gets opened.
        TextButton(
            onClick = { onOpenUrl(AppConfig.REGISTER_URL) },
            content = ComposableSingletons.createAccountText
        )
    }
}
