/*
 * Process-wide startup that initializes the preferences, floating lyrics, web music API and audio
 * player singletons with the application before any activity is created, in that order.
 */
package com.example.musicglass

import android.app.Application
import com.example.musicglass.audio.AudioPlayer
import com.example.musicglass.data.WebMusicApi
import com.example.musicglass.ui.AppPreferences
import com.example.musicglass.ui.FloatingLyricsController

class MusicGlassApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPreferences.initialize(this)
        FloatingLyricsController.initialize(this)
        WebMusicApi.initialize(this)
        AudioPlayer.init(this)
    }
}
