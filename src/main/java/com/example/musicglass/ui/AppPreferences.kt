/*
 * Keeps three boolean flags in a private SharedPreferences file, reached through the application
 * context that initialize saves. Until initialize runs, prefs() yields null, so each getter
 * returns false and each setter does nothing. Every flag defaults to false when it has never been
 * written. The setters use apply, so the in-memory value changes at once and the disk write
 * happens asynchronously.
 */
package com.example.musicglass.ui

import android.content.Context
import android.content.SharedPreferences

internal object AppPreferences {
    private const val PREFS_NAME = "glass_music_preferences"
    private const val KEY_FREE_UNLOCKED = "free_source_unlocked"
    private const val KEY_FREE_ENABLED = "free_source_enabled"
    private const val KEY_FLOATING_LYRICS_ENABLED = "floating_lyrics_enabled"
    private var appContext: Context? = null

    fun initialize(context: Context) {
        // Stores the application context rather than the one passed in, so this long-lived object
        // does not keep an Activity alive.
        appContext = context.applicationContext
    }

    fun isFreeSourceUnlocked(): Boolean = prefs()?.getBoolean(KEY_FREE_UNLOCKED, false) ?: false

    fun setFreeSourceUnlocked(value: Boolean) {
        prefs()?.edit()?.putBoolean(KEY_FREE_UNLOCKED, value)?.apply()
    }

    fun isFreeSourceEnabled(): Boolean = prefs()?.getBoolean(KEY_FREE_ENABLED, false) ?: false

    fun setFreeSourceEnabled(value: Boolean) {
        prefs()?.edit()?.putBoolean(KEY_FREE_ENABLED, value)?.apply()
    }

    fun isFloatingLyricsEnabled(): Boolean = prefs()?.getBoolean(KEY_FLOATING_LYRICS_ENABLED, false) ?: false

    fun setFloatingLyricsEnabled(value: Boolean) {
        prefs()?.edit()?.putBoolean(KEY_FLOATING_LYRICS_ENABLED, value)?.apply()
    }

    /**
     * Looks up the preferences file on each call rather than caching it; it returns null while no
     * context is stored.
     */
    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
