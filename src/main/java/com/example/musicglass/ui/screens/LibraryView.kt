package com.example.musicglass.ui.screens

/**
 * Root is the first constant, so its ordinal is zero.
 */
internal enum class LibraryView { Root, Local, Playlists, Favorites }
