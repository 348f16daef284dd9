/*
 * Gives the installation a random UUID guest key, created on the first request and stored in
 * private SharedPreferences so later calls and later launches return the same value.
 */
package com.dalbenor.books.data

import android.content.Context
import java.util.UUID

/**
 * Keeps one guest key per installation in the app's SharedPreferences.
 */
class GuestIdentityStore(context: Context) {
    private val prefs = context.getSharedPreferences("rvrh_guest_identity", Context.MODE_PRIVATE)

    /**
     * apply writes to disk asynchronously, but SharedPreferences returns the new value from memory
     * at once. Later calls therefore get the same key.
     */
    fun getOrCreateGuestKey(): String =
        prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY, it).apply()
        }

    private companion object {
        const val KEY = "guest_key"
    }
}
