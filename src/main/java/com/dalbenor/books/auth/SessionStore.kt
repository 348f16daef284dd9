package com.dalbenor.books.auth

/**
 * In-memory holder of the live auth session.
 */
class SessionStore {
    /**
     * Only set and clear can change this; clear restores the signed-out default.
     */
    var current: AuthSession = AuthSession()
        private set
    fun set(session: AuthSession) { current = session }
    fun clear() { current = AuthSession() }
}
