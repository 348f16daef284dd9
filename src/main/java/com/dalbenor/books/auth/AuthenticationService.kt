/*
 * Signs a user in with a login and password, or as a guest with a device guest key, by posting a
 * JSON body to the API and turning the reply into an AuthSession. Both paths share one private
 * method that checks the HTTP status, the "ok" flag and the required data, tokens and user
 * objects, and only then publishes the session to the shared SessionStore. A failed check throws
 * before the store changes. Sign-out just resets the store to an empty session.
 */
package com.dalbenor.books.auth

import android.util.Log
import com.dalbenor.books.AppConfig
import com.dalbenor.books.data.GuestIdentityStore
import com.dalbenor.books.network.RvrhApiClient
import org.json.JSONObject

/**
 * Runtime authentication lifecycle.
 *
 * Converts UI/runtime events into API calls and publishes AuthSession changes
 * via SessionStore. Contains NO UI logic or navigation.
 *
 *   - login(username/email + password)
 *   - continueAsGuest()
 *   - signOut()
 */
class AuthenticationService(
    private val api: RvrhApiClient,
    private val guestIdentityStore: GuestIdentityStore,
    private val sessionStore: SessionStore,
) {

    // ── Login ─────────────────────────────────────────────────────────────────

    suspend fun login(login: String, password: String): AuthSession {
        // Both checks throw IllegalArgumentException before any network call, and whitespace-only
        // input counts as blank.
        require(login.isNotBlank()) { "Username or email is required." }
        require(password.isNotBlank()) { "Password is required." }
        val payload = JSONObject()
            .put("login", login)
            .put("password", password)
            .put("deviceName", "RVRH Books for Android")
        return authenticate(AppConfig.LOGIN_PATH, payload)
    }

    // ── Guest ─────────────────────────────────────────────────────────────────

    suspend fun continueAsGuest(): AuthSession {
        val guestKey = guestIdentityStore.getOrCreateGuestKey()
        val payload = JSONObject()
            .put("guestKey", guestKey)
            .put("deviceName", "RVRH Books for Android")
        return authenticate(AppConfig.GUEST_PATH, payload)
    }

    // ── Sign out ──────────────────────────────────────────────────────────────

    fun signOut() {
        sessionStore.clear()
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private suspend fun authenticate(path: String, payload: JSONObject): AuthSession {
        val result = api.postJson(path, payload.toString())
        Log.d("RVRH_AUTH", "POST $path HTTP ${result.status}")
        if (result.status !in 200..299) {
            throw IllegalStateException(extractServerMessage(result.body, "Authentication failed (HTTP ${result.status})."))
        }
        val root = JSONObject(result.body)
        // A 2xx reply still fails unless the top-level "ok" is true, and a missing flag counts as
        // false.
        if (!root.optBoolean("ok", false)) {
            throw IllegalStateException(extractServerMessage(result.body, "Authentication failed."))
        }
        val data = root.optJSONObject("data")
            ?: throw IllegalStateException("Authentication response has no data.")
        val tokens = data.optJSONObject("tokens")
            ?: throw IllegalStateException("Authentication response has no tokens.")
        val user = data.optJSONObject("user")
            ?: throw IllegalStateException("Authentication response has no user.")
        // Trimming makes a whitespace-only token count as missing.
        val accessToken = tokens.optString("accessToken").trim()
        if (accessToken.isBlank()) throw IllegalStateException("Authentication response has no access token.")
        val username = user.optString("username")
        // A blank displayName falls back to the username, so displayName "" with username
        // "reader1" gives "reader1".
        val displayName = user.optString("displayName").takeIf { it.isNotBlank() } ?: username
        val session = AuthSession(
            signedIn = true,
            isGuest = user.optBoolean("isGuest", false),
            displayName = displayName,
            email = user.optString("email"),
            accessToken = accessToken,
            refreshToken = tokens.optString("refreshToken"),
        )
        // The session is set only after every check has passed, so a failed attempt leaves the
        // previous session in place.
        sessionStore.set(session)
        Log.d("RVRH_AUTH", "Authenticated displayName=${session.displayName} guest=${session.isGuest}")
        return session
    }

    private fun extractServerMessage(body: String, fallback: String): String = try {
        val root = JSONObject(body)
        // The top-level "message" wins, then data.message, then the fallback, so
        // {"data":{"message":"Bad password"}} yields "Bad password".
        root.optString("message").ifBlank { root.optJSONObject("data")?.optString("message").orEmpty() }.ifBlank { fallback }
    } catch (_: Exception) {
        // A body that is not JSON is returned as-is, cut to 500 characters, while an empty body
        // gives the fallback.
        if (body.isNotBlank()) body.take(500) else fallback
    }
}
