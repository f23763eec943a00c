package com.example.musicglass.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.ui.graphics.vector.ImageVector

/** Back arrow that mirrors in right-to-left layouts. */
val LiquidBack: ImageVector = Icons.AutoMirrored.Filled.ArrowBack

/** Close cross for dismissing dialogs. */
val LiquidClose: ImageVector = Icons.Default.Close

/** Skip to the previous song. */
val LiquidSkipPrevious: ImageVector = Icons.Default.SkipPrevious

/** Skip to the next song. */
val LiquidSkipNext: ImageVector = Icons.Default.SkipNext
