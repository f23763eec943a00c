/*
 * Tests browsing through MainActivity: the Home source selector and a playlist, recent plays,
 * search, and the local-music scan. Waiting goes through shows, which idles Compose and checks for
 * matching text, and played, which needs both playback running and the current song having the
 * given id. Media is a ContentProvider registered under the authority "media" only in the
 * local-music test; it serves one row and a 64-byte temporary file.
 */
package com.example.musicglass

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.musicglass.audio.AudioPlayerManager
import com.example.musicglass.ui.MusicViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Jobs 2, 3, 7 (history) and 8 (local music): Home, Search and the library's 本地音乐. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class BrowseTest {
    companion object {
        @JvmStatic @BeforeClass fun standIn() = StandIn.start()
    }

    /** MediaStore stand-in: one song, whose file is a small temp file. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query ignores its URI, projection and selection and returns the same one-row
         * cursor, so id 7 is the only song the scan can find.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_id", "title", "artist", "album", "duration"))
                .apply { addRow(arrayOf<Any>(7L, "本地小夜曲", "自己", "录音", 3_000L)) }
        /**
         * Each open writes a new temp file of 64 zero bytes and returns it read-only.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
            File.createTempFile("local", ".wav").apply { writeBytes(ByteArray(64)) }, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(compose.activity)[MusicViewModel::class.java]

    @Before fun decoder() = StandIn.decoder()

    private fun shows(text: String) = StandIn.waitFor(text) {
        compose.waitForIdle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun played(id: String) = StandIn.waitFor("playback of $id") {
        AudioPlayerManager.isPlaying.value && AudioPlayerManager.currentSong.value?.id == id
    }

    @Test
    fun sourceSelectorSwitchesSongsAndPlaylistsAndAPlaylistOpensAndCloses() {
        shows("夏日清单")
        compose.onNodeWithText("QQ音乐").performClick()
        shows("华语精选")
        shows("月光码头")
        assertEquals("qq", vm.currentSource.value)
        // Switching sources replaces the list: the first source's playlist must be gone, not
        // merely joined by the new ones.
        compose.onNodeWithText("夏日清单").assertDoesNotExist()

        compose.onNodeWithText("华语精选").performClick()
        shows("城市灯火")
        // The playlist screen's back button is described as "Back", unlike the player's "返回".
        compose.onNodeWithContentDescription("Back").performClick()
        shows("发现")

        // Loading an unknown id straight through the view model must show the empty-playlist text
        // and the service's error message together.
        vm.loadPlaylist("nope")
        shows("这个歌单暂时没有获取到歌曲")
        compose.onNodeWithText("歌单不存在").assertExists()
    }

    @Test
    fun playedSongsShowInRecentPlaysNewestFirstOnce() {
        shows("雨后初晴")
        // 1002 is played again after 1004, so a list of each song once, newest first, must read
        // 1002 then 1004.
        listOf("1002" to "雨后初晴", "1004" to "Midnight Train", "1002" to "雨后初晴").forEach { (id, title) ->
            compose.onAllNodesWithText(title)[0].performClick()
            played(id)
            compose.onNodeWithContentDescription("返回").performClick()
        }
        compose.waitForIdle()
        // Every text node in tree order is flattened to its parts joined by "|"; the slice between
        // the two section headers holds just the recent-play rows.
        val texts = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString("|") }
        assertEquals(listOf("雨后初晴|陈一舟", "Midnight Train|Echo Lane"),
            texts.subList(texts.indexOf("最近播放") + 1, texts.indexOf("热门歌单")))
    }

    @Test
    fun searchListsAndPlaysResultsIgnoresABlankQueryAndShowsAFailure() {
        compose.onNodeWithText("搜索", useUnmergedTree = true).performClick()
        compose.onNodeWithText("歌曲、歌手").performTextInput("雨后")
        // The tab label also reads 搜索, so hasClickAction narrows the match and [0] takes the first
        // clickable one.
        val searchButton = compose.onAllNodes(hasText("搜索") and hasClickAction())[0]
        searchButton.performClick()
        shows("雨后初晴")
        compose.onNodeWithText("雨后初晴").performClick()
        played("1002")
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNode(hasSetTextAction()).performTextReplacement("  ")
        searchButton.performClick()
        // The pause gives a search started by the blank query time to finish, so an unchanged
        // result list of only 1002 means none replaced it.
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals(listOf("1002"), vm.searchResults.value.map { it.id })

        // No screen reaches a failing search: an unknown source makes the service answer 404.
        vm.setSource("nope")
        // The unknown source first fails the hot-playlist load; clearing that error means the text
        // awaited below can only come from the search.
        StandIn.waitFor("the hot playlists' failure") { vm.error.value != null }
        vm.clearError()
        compose.onNode(hasSetTextAction()).performTextReplacement("雨后")
        searchButton.performClick()
        shows("音乐源不存在")
    }

    @Test
    fun localMusicScansAfterThePermissionAndPlaysThroughItsContentUri() {
        compose.onNodeWithText("库", useUnmergedTree = true).performClick()
        compose.onNodeWithText("本地音乐").performClick()
        // Before the provider and permission exist, the screen shows the empty text.
        compose.onNodeWithText("还没有扫描到本地歌曲").assertExists()
        Robolectric.setupContentProvider(Media::class.java, "media")
        // The permission is granted before the tap, so the scan that follows can query the
        // provider registered above.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        compose.onNodeWithText("授权并扫描").performClick()
        shows("本地小夜曲")
        compose.onNodeWithText("本地小夜曲").performClick()
        played("7")
        assertEquals("local", AudioPlayerManager.currentSong.value?.source)
        // The stored URL is the content URI built from the row's id 7, not a file path.
        assertEquals("content://media/external/audio/media/7", vm.currentSongUrl.value?.url)
    }
}
