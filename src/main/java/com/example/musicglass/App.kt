/*
 * Root composable that wraps the whole music interface in the default Material 3 theme.
 */
package com.example.musicglass

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.example.musicglass.ui.MusicGlassApp

@Composable
fun App() {
    MaterialTheme {
        MusicGlassApp()
    }
}
