/*
 * Defines a fixed set of five screen identifiers.
 */
package com.example.musicglass.ui

enum class Screen {
    Home, Search, Library, Profile, Settings
}
