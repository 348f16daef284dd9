package com.dalbenor.books.auth

/**
 * Current user identity for this device.
 *
 * Holds the account display name and the Bearer token used on authenticated
 * endpoints. Both guest and registered sessions are produced by
 * [AuthenticationService].
 */
data class AuthSession(
    val signedIn: Boolean = false,
    val isGuest: Boolean = false,
    val displayName: String = "",
    val email: String = "",
    /** Bearer access token. */
    val accessToken: String = "",
    val refreshToken: String = "",
)
