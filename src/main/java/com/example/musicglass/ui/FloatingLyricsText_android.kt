package com.example.musicglass.ui

import com.example.musicglass.floating.FloatingLyricsState

/**
 * Android side of the shared call: forwards the text into FloatingLyricsState.
 */
internal actual fun setFloatingLyricsText(text: String) {
    FloatingLyricsState.updateLyrics(text)
}
