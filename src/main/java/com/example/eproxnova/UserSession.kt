/*
 * Keeps the current credentials in memory and persists them in private SharedPreferences.
 * saveSession writes the username, the password and a logged-in flag, then mirrors the credentials
 * in memory. loadSession fills memory from the preferences, using empty strings when nothing is
 * stored, and returns the flag. clearSession resets memory and empties the shared home, VOD, live
 * and search caches. logout wipes every key in that preferences file and the in-memory credentials
 * but leaves the caches.
 */
package com.example.eproxnova

import android.content.Context

/**
 * Kullanıcı oturum bilgilerini merkezi olarak yöneten nesne.
 */
object UserSession {
    private const val PREF_NAME = "eproxnova_prefs"
    private const val KEY_USERNAME = "username"
    private const val KEY_PASSWORD = "password"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"

    var username: String = ""
    var password: String = ""
    
    // API Base URL
    var baseUrl: String = "http://eu.streamhost.example:8080"

    fun saveSession(context: Context, user: String, pass: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString(KEY_USERNAME, user)
            putString(KEY_PASSWORD, pass)
            putBoolean(KEY_IS_LOGGED_IN, true)
            // apply() writes to disk asynchronously, so the in-memory fields are set right after
            // without waiting for the write.
            apply()
        }
        username = user
        password = pass
    }

    fun loadSession(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        username = prefs.getString(KEY_USERNAME, "") ?: ""
        password = prefs.getString(KEY_PASSWORD, "") ?: ""
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false)
    }

    /**
     * Drops the in-memory session and the shared content caches, so a new login starts without
     * the previous account's lists.
     */
    fun clearSession() {
        username = ""
        password = ""
        HomeState.clear()
        VODState.movieCache.clear()
        VODState.seriesCache.clear()
        LiveState.channelCache.clear()
        LiveState.currentCategoryChannels = emptyList()
        SearchManager.clear()
    }

    fun logout(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().clear().apply()
        username = ""
        password = ""
    }
}
