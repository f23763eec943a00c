/*
 * Declares the suspend operations the view model uses for search, browsing, playback URLs, lyrics,
 * local files and per-source login, each keyed by a source name. createMusicApi returns the single
 * WebMusicApi object, so every caller shares its stored sessions.
 */
package com.example.musicglass.data

import com.example.musicglass.data.model.LoginActionResult
import com.example.musicglass.data.model.LoginQr
import com.example.musicglass.data.model.LoginStatus
import com.example.musicglass.data.model.Playlist
import com.example.musicglass.data.model.SearchResult
import com.example.musicglass.data.model.Song
import com.example.musicglass.data.model.SongUrl
import com.example.musicglass.data.model.UserProfile

/**
 * The music service as the view model sees it; source is "netease", "qq", "kugou", "free" or
 * "local". A failed call throws with a message fit to show.
 */
interface MusicApi {
    /**
     * When a caller gives no limit, 30 is used.
     */
    suspend fun search(query: String, source: String, limit: Int = 30): SearchResult
    suspend fun getHotPlaylists(source: String): List<Playlist>
    suspend fun getPlaylist(id: String, source: String): List<Song>
    suspend fun getSongUrl(id: String, source: String): SongUrl
    suspend fun getLyric(id: String, source: String): String
    suspend fun getRecommendations(source: String): List<Song>
    suspend fun getLocalSongs(): List<Song>
    suspend fun login(source: String, token: String): Boolean
    /**
     * QR login is create-then-poll: createLoginQr returns the code, and checkLoginQr(source, key)
     * is then called until its status reports logged in.
     */
    suspend fun createLoginQr(source: String): LoginQr
    suspend fun checkLoginQr(source: String, key: String): LoginStatus
    /**
     * SMS login takes two steps: sendLoginCode for the phone, then verifyLoginCode with the same
     * phone and the code that arrived.
     */
    suspend fun sendLoginCode(source: String, phone: String): LoginActionResult
    suspend fun verifyLoginCode(source: String, phone: String, code: String): LoginActionResult
    suspend fun logout(source: String)
    suspend fun getUserProfile(source: String): UserProfile?
    suspend fun getUserPlaylists(source: String): List<Playlist>
    suspend fun isLoggedIn(source: String): Boolean
}

/**
 * Returns the shared object, so WebMusicApi.initialize must run before any call made through it.
 */
fun createMusicApi(): MusicApi = WebMusicApi
