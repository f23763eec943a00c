/*
 * Holds the floating lyrics text as one process-wide StateFlow that starts empty; updateLyrics
 * replaces the value, and collectors see it through a read-only view.
 */
package com.example.musicglass.floating

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FloatingLyricsState {
    private val _lyrics = MutableStateFlow("")
    val lyrics: StateFlow<String> = _lyrics.asStateFlow()

    fun updateLyrics(value: String) {
        _lyrics.value = value
    }
}
