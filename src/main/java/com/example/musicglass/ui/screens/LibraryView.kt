package com.example.musicglass.ui.screens

/**
 * Private, so visible only inside this file; Root is the first constant, so its ordinal is zero.
 */
private enum class LibraryView { Root, Local, Playlists, Favorites }
