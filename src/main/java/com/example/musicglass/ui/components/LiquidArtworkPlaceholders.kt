package com.example.musicglass.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The icon fills half the box in each dimension. A null contentDescription makes screen readers
 * skip it.
 */
internal val albumPlaceholder: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Album,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.5f),
            tint = Color(0xFF0088FF))
}

/**
 * Slightly smaller than albumPlaceholder, at 48% of the box.
 */
internal val songAlbumPlaceholder: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Album,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(0.48f),
            tint = Color(0xFF0088FF))
}
