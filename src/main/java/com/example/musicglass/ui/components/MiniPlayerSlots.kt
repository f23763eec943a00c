/*
 * Provides slot content for a mini player: a music-note artwork placeholder for a Box and a
 * skip-next icon for a Row, in the same blue as the album placeholders.
 */
package com.example.musicglass.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The icon spans 52% of the box's width and height.
 */
internal val miniPlayerArtworkPlaceholder: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Default.MusicNote,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.52f),
            tint = Color(0xFF0088FF))
}

/**
 * With no size modifier, the Icon keeps its default size. "Next" is the label that accessibility
 * services announce.
 */
internal val nextButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.SkipNext,
            contentDescription = "Next",
            tint = Color(0xFF0088FF))
}
