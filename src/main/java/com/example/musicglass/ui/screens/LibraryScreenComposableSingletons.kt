/*
 * Holds fixed composable lambdas as single object-level values, so the library screen reuses the
 * same instances on every recomposition instead of allocating new ones. None of them takes
 * parameters or reads state. The receiver type decides where each can go: RowScope ones fit
 * row-based content slots, LazyItemScope ones fit lazy list items, and plain ones fit icon slots.
 */
package com.example.musicglass.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Shared composable lambdas used by LibraryScreen.
object LibraryScreenComposableSingletons {
    internal val permissionButtonText: @Composable RowScope.() -> Unit = {
        Text("\u6388\u6743\u5e76\u626b\u63cf")
    }

    internal val libraryTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u5e93",
            style = MaterialTheme.typography.headlineLarge
        )
    }

    /**
     * With a null contentDescription, accessibility services treat the icon as decorative. The
     * same tint literal is repeated in the next two icons, so a colour change must be made in all
     * three.
     */
    internal val folderIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Folder, contentDescription = null, tint = Color(0xFF0088FF))
    }

    internal val playlistIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QueueMusic, contentDescription = null, tint = Color(0xFF0088FF))
    }

    internal val favoriteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Favorite, contentDescription = null, tint = Color(0xFF0088FF))
    }

    internal val emptyPlaylistsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyLibraryPanel("\u767b\u5f55\u540e\u4f1a\u663e\u793a\u4f60\u7684\u6b4c\u5355", null)
    }

    internal val backIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "\u8fd4\u56de")
    }
}
