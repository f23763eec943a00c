/*
 * Names two wallpaper sources, each with a display label.
 */
package com.example.musicglass.ui

enum class WallpaperProvider(val label: String) {
    Bing("Bing 每日"),
    Uapis("uapis 随机")
}
