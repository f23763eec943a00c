/*
 * Pairs lyric text with a Long time; equality compares both fields.
 */
package com.example.musicglass.ui.screens

internal data class LyricLine(val timeMs: Long, val text: String)
