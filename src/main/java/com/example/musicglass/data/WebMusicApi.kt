/*
 * Turns each MusicApi call into an HTTP request: GET for reads, and POST with a JSON body for
 * login actions. Every call goes through one request helper, which adds the source, the query
 * parameters and any stored session, and turns error answers into exceptions. get and post differ
 * only in whether their pairs go into the query or the body; both then decode the text with the
 * given serializer. Login calls store the session the service returns under the source name, and
 * later requests for that source send it back. getSongUrl and getLyric answer "local" without the
 * network and getLocalSongs reads MediaStore, while the other reads pass "local" to the service
 * like any source.
 */
package com.example.musicglass.data

import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.provider.MediaStore
import com.example.musicglass.R
import com.example.musicglass.data.model.LoginActionResult
import com.example.musicglass.data.model.LoginQr
import com.example.musicglass.data.model.LoginStatus
import com.example.musicglass.data.model.Playlist
import com.example.musicglass.data.model.SearchResult
import com.example.musicglass.data.model.Song
import com.example.musicglass.data.model.SongUrl
import com.example.musicglass.data.model.UserProfile
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * MusicApi over the HTTP music service at R.string.music_api_base_url (stubs/music_api/server.py
 * stands in for it). Each source's login session is kept in SharedPreferences, so it survives a
 * restart, and is sent as the X-Session header. Source "local" is served from MediaStore.
 */
object WebMusicApi : MusicApi {
    private const val PREFS_NAME = "music_api_sessions"
    /**
     * ignoreUnknownKeys lets one answer decode into several narrow types, as checkLoginQr does
     * with LoginStatus and Reply.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private lateinit var appContext: Context
    private lateinit var baseUrl: String

    /**
     * The loose fields of the service's small answers: login, QR check, login status and lyric.
     */
    @Serializable
    private data class Reply(
        val success: Boolean = false,
        val loggedIn: Boolean = false,
        val session: String? = null,
        val lyric: String = ""
    )

    /**
     * Must run before any call; keeps the application context and reads the base URL.
     */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        /**
         * Trailing slashes are dropped so that joining a path that starts with "/" never yields
         * "//"; a base ending in "/api/" becomes "/api", and "/search" then follows cleanly.
         */
        baseUrl = appContext.getString(R.string.music_api_base_url).trimEnd('/')
    }

    /**
     * limit is sent as text, so 30 becomes "limit=30" after the source parameter.
     */
    override suspend fun search(query: String, source: String, limit: Int): SearchResult =
        get("/search", source, SearchResult.serializer(), "q" to query, "limit" to limit.toString())

    override suspend fun getHotPlaylists(source: String): List<Playlist> =
        get("/playlists/hot", source, ListSerializer(Playlist.serializer()))

    override suspend fun getPlaylist(id: String, source: String): List<Song> =
        get("/playlist", source, ListSerializer(Song.serializer()), "id" to id)

    override suspend fun getSongUrl(id: String, source: String): SongUrl {
        if (source == "local") {
            // For a local song the id is the MediaStore row id from getLocalSongs, so a content
            // URI is built with no network call; an id that is not numeric throws from toLong.
            val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id.toLong())
            return SongUrl(id = id, url = uri.toString(), source = "local")
        }
        return get("/song/url", source, SongUrl.serializer(), "id" to id)
    }

    override suspend fun getLyric(id: String, source: String): String {
        // Local files have no lyric source, so an empty string comes back without a request.
        if (source == "local") return ""
        // The lyric arrives as the "lyric" field of a small object; an answer without that field
        // decodes to "".
        return get("/lyric", source, Reply.serializer(), "id" to id).lyric
    }

    override suspend fun getRecommendations(source: String): List<Song> =
        get("/recommend", source, ListSerializer(Song.serializer()))

    override suspend fun getLocalSongs(): List<Song> = withContext(Dispatchers.IO) {
        val projection = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION
        )
        // Only rows that MediaStore flags as music are listed; other audio is left out.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0"
        // query can return null, which becomes an empty list through the elvis below; use closes
        // the cursor either way.
        appContext.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, null
        )?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    // Columns are read by position, so they must stay in the projection's order (0
                    // to 4). A null title or artist becomes "", album stays nullable, and cover is
                    // always empty for local files.
                    add(Song(
                        id = cursor.getLong(0).toString(),
                        title = cursor.getString(1).orEmpty(),
                        artist = cursor.getString(2).orEmpty(),
                        album = cursor.getString(3),
                        cover = "",
                        duration = cursor.getLong(4),
                        source = "local"
                    ))
                }
            }
        } ?: emptyList()
    }

    /**
     * token is "sms:<phone>:<code>", "password:<account>:<password>" or a raw cookie. A refused
     * login returns false rather than throwing.
     */
    override suspend fun login(source: String, token: String): Boolean {
        // The session is stored only when success is true and a session came back; a refused login
        // stores nothing and keeps any older session.
        val reply = post("/login", source, Reply.serializer(), "token" to token)
        reply.session?.takeIf { reply.success }?.let { saveSession(source, it) }
        return reply.success
    }

    override suspend fun createLoginQr(source: String): LoginQr =
        post("/login/qr", source, LoginQr.serializer())

    override suspend fun checkLoginQr(source: String, key: String): LoginStatus {
        // The raw text is fetched once and decoded twice, because the status and the session field
        // come from the same answer.
        val text = request("/login/qr/check", source, listOf("key" to key), body = null)
        val status = json.decodeFromString(LoginStatus.serializer(), text)
        val session = json.decodeFromString(Reply.serializer(), text).session
        // A session is kept only when the status says logged in; any other status saves nothing.
        if (status.loggedIn && session != null) saveSession(source, session)
        return status
    }

    override suspend fun sendLoginCode(source: String, phone: String): LoginActionResult =
        post("/login/sms/send", source, LoginActionResult.serializer(), "phone" to phone)

    override suspend fun verifyLoginCode(source: String, phone: String, code: String): LoginActionResult =
        post("/login/sms/verify", source, LoginActionResult.serializer(), "phone" to phone, "code" to code)

    /**
     * The stored session is dropped even when the call fails; the failure is still thrown.
     */
    override suspend fun logout(source: String) {
        try {
            // An empty body list still makes this a POST, with "{}" as its body, since request
            // posts whenever body is non-null.
            request("/logout", source, emptyList(), body = emptyList())
        } finally {
            // Once the session is removed, getUserProfile and isLoggedIn return at once for this
            // source without a network call.
            prefs().edit().remove(source).apply()
        }
    }

    override suspend fun getUserProfile(source: String): UserProfile? {
        // With no stored session this returns null at once, without asking the service.
        if (prefs().getString(source, null) == null) return null
        return get("/user/profile", source, UserProfile.serializer())
    }

    override suspend fun getUserPlaylists(source: String): List<Playlist> =
        get("/user/playlists", source, ListSerializer(Playlist.serializer()))

    override suspend fun isLoggedIn(source: String): Boolean {
        // With no stored session this is false without a request; otherwise the service's loggedIn
        // flag decides.
        if (prefs().getString(source, null) == null) return false
        return get("/login/status", source, Reply.serializer()).loggedIn
    }

    private suspend fun <T> get(
        path: String,
        source: String,
        serializer: KSerializer<T>,
        vararg params: Pair<String, String>
    ): T = json.decodeFromString(serializer, request(path, source, params.toList(), body = null))

    /**
     * post sends no query parameters besides source and always uses POST; with no fields the body
     * is "{}".
     */
    private suspend fun <T> post(
        path: String,
        source: String,
        serializer: KSerializer<T>,
        vararg fields: Pair<String, String>
    ): T = json.decodeFromString(serializer, request(path, source, emptyList(), fields.toList()))

    /**
     * Calls path with source and params as the query, POSTing body as a JSON object when it is not
     * null. A non-2xx answer throws with the service's "message".
     */
    private suspend fun request(
        path: String,
        source: String,
        params: List<Pair<String, String>>,
        body: List<Pair<String, String>>?
    ): String = withContext(Dispatchers.IO) {
        // source always comes first. Values are URL-encoded but keys are not, so ("q" to "a b")
        // gives "source=netease&q=a+b".
        val query = (listOf("source" to source) + params)
            .joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
        val connection = URL("$baseUrl$path?$query").openConnection() as HttpURLConnection
        try {
            // The X-Session header is added only when this source has a stored session.
            prefs().getString(source, null)?.let { connection.setRequestProperty("X-Session", it) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val payload = JsonObject(body.associate { (key, value) -> key to JsonPrimitive(value) })
                // Every field is sent as a JSON string, so phone and code become
                // {"phone":"…","code":"…"}; Kotlin's toByteArray encodes UTF-8, which matches the
                // charset header.
                connection.outputStream.use { it.write(payload.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // For an error status HttpURLConnection gives the body through errorStream, which may
            // be null; the null-safe read then yields "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // runCatching covers a body that is not JSON, not an object, or has a
                // non-primitive "message"; any of these falls back to the generic text with the
                // status code, so a 502 returning an HTML page throws a message containing 502.
                val message = runCatching {
                    json.parseToJsonElement(text).jsonObject["message"]?.jsonPrimitive?.content
                }.getOrNull()
                throw IOException(message ?: "请求失败（HTTP $code）")
            }
            text
        } finally {
            // disconnect runs after success and after every throw, including the IOException
            // above.
            connection.disconnect()
        }
    }

    private fun saveSession(source: String, session: String) {
        prefs().edit().putString(source, session).apply()
    }

    /**
     * One private file, with one key per source name holding that source's session string.
     */
    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
