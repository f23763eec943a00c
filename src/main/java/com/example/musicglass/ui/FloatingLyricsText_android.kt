/*
 * Android implementation that forwards lyric text to the shared floating lyrics state.
 */
package com.example.musicglass.ui

import com.example.musicglass.floating.FloatingLyricsState

internal fun setFloatingLyricsText(text: String) {
    FloatingLyricsState.updateLyrics(text)
}
