/*
 * Holds the player screen's fixed composable fragments as object-level values, so each is created
 * once and the same instance is reused on every recomposition. None of them takes parameters or
 * reads state. The receiver type fixes where each can go: RowScope ones fit row content slots, and
 * the BoxScope one fits box content.
 */
package com.example.musicglass.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by PlayerScreen.
object PlayerScreenComposableSingletons {
    /**
     * Both skip icons use the same fixed 30.dp size, so changing one without the other makes the
     * pair uneven.
     */
    internal val previousIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.SkipPrevious,
            contentDescription = "\u4e0a\u4e00\u9996",
            modifier = Modifier.size(30.dp)
        )
    }

    internal val nextIcon: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.SkipNext,
            contentDescription = "\u4e0b\u4e00\u9996",
            modifier = Modifier.size(30.dp)
        )
    }

    internal val backIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de")
    }

    /**
     * fillMaxSize(0.34f) scales with the parent's constraints rather than using a fixed size: in a
     * 120dp box the icon is about 40.8dp wide and tall. The null description marks it as
     * decorative.
     */
    internal val artworkPlaceholder: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.34f),
            tint = Color(0xFF0088FF)
        )
    }

    internal val closeIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "\u5173\u95ed")
    }

    internal val cancelTimerText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88\u5b9a\u65f6", color = Color(0xFFC62828))
    }
}
