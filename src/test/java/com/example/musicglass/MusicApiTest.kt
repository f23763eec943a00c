/*
 * Calls WebMusicApi directly, without any screen, against the service started by StandIn.start().
 * Failures are read as exception messages through failure, which runs a suspend call under
 * runBlocking and yields null when the call succeeds, so each assert compares the service's own
 * text.
 */
package com.example.musicglass

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.musicglass.data.MusicApi
import com.example.musicglass.data.WebMusicApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: WebMusicApi, as MusicGlassApplication set it up, against the music API stand-in. */
@RunWith(RobolectricTestRunner::class)
class MusicApiTest {
    companion object {
        @JvmStatic @BeforeClass fun standIn() = StandIn.start()
    }

    private val api: MusicApi = WebMusicApi

    private fun failure(call: suspend () -> Unit) = runCatching { runBlocking { call() } }.exceptionOrNull()?.message

    @Test fun unknownIdsFailWithTheServicesMessage() {
        assertEquals("歌单不存在", failure { api.getPlaylist("nope", "netease") })
        assertEquals("歌曲不存在", failure { api.getSongUrl("nope", "qq") })
    }

    @Test fun sessionIsNeededKeptAndDroppedByLogoutEvenWhenItFails() = runBlocking {
        assertFalse(api.isLoggedIn("netease"))
        assertEquals("未登录", failure { api.getUserPlaylists("netease") })
        assertTrue(api.login("netease", "MUSIC_U=glass-demo-cookie"))
        assertTrue(api.isLoggedIn("netease"))
        assertEquals(listOf("n-user-1"), api.getUserPlaylists("netease").map { it.id })
        api.logout("netease")
        assertFalse(api.isLoggedIn("netease"))
        // A stale entry for an unknown source is written into the sessions preferences file, so
        // logout for that source has a session to drop even though the service answers with an
        // error.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("music_api_sessions", 0)
            .edit().putString("nope", "stale").commit()
        assertEquals("音乐源不存在", failure { api.logout("nope") })
        assertFalse(api.isLoggedIn("nope"))
    }

    @Test fun searchHonoursLimitAndMatchesTitleWithArtist() = runBlocking {
        // An empty query still returns songs, and limit 2 caps the result at two.
        assertEquals(2, api.search("", "netease", limit = 2).songs.size)
        // Title and artist joined by a space must match exactly one song.
        assertEquals(listOf("q102"), api.search("雨后初晴 陈一舟", "qq", limit = 8).songs.map { it.id })
    }
}
