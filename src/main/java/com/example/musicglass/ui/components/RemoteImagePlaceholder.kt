/*
 * An empty BoxScope slot that draws nothing inside its box.
 */
package com.example.musicglass.ui.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal val emptyImagePlaceholder: @Composable BoxScope.() -> Unit = {}
