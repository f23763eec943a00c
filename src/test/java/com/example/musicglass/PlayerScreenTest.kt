/*
 * Tests the full player screen and the lyric helpers. play waits for a title to be listed, taps it
 * and waits until that id is playing. color reads the style colour from a lyric line's text
 * layout, which tells the highlighted line (0xFF0088FF) from the others (0xFF666666). setUp gives
 * each test a 60-second stream, and lyricRules calls parseLyric and currentLyricIndex without any
 * screen.
 */
package com.example.musicglass

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import com.example.musicglass.audio.AudioPlayerManager
import com.example.musicglass.ui.screens.currentLyricIndex
import com.example.musicglass.ui.screens.parseLyric
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PlayerScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun standIn() = StandIn.start()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before fun setUp() = StandIn.decoder(60_000)

    private fun play(title: String, id: String) {
        StandIn.waitFor(title) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(title).performClick()
        StandIn.waitFor("$title playing") { AudioPlayerManager.isPlaying.value && AudioPlayerManager.currentSong.value?.id == id }
    }

    /**
     * GetTextLayoutResult fills the list with the node's layout; single() fails unless exactly one
     * came back.
     */
    private fun color(line: String) = mutableListOf<TextLayoutResult>().also { results ->
        compose.onNodeWithText(line, useUnmergedTree = true)
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
    }.single().layoutInput.style.color

    @Test
    fun favouriteIsListedInTheLibraryAndPlaysFromThereAndBackClosesThePlayer() {
        play("雨后初晴", "1002")
        compose.onNodeWithContentDescription("喜欢").performClick()
        // Liking flips the button's description; after moving to 1004 it reads 喜欢 again, so the
        // state belongs to each song, not the screen.
        compose.onNodeWithContentDescription("取消喜欢").assertExists()
        compose.onNodeWithContentDescription("下一首").performClick()
        StandIn.waitFor("next song") { AudioPlayerManager.isPlaying.value && AudioPlayerManager.currentSong.value?.id == "1004" }
        compose.onNodeWithContentDescription("喜欢").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        // Back closes the player, so its title must be gone.
        compose.onNodeWithText("播放详情").assertDoesNotExist()
        compose.onNodeWithText("库", useUnmergedTree = true).performClick()
        compose.onNodeWithText("个人收藏").performClick()
        play("雨后初晴", "1002")
        compose.onNodeWithText("播放详情").assertExists()
        // Reopening the song from the favourites list shows the player with the like kept.
        compose.onNodeWithContentDescription("取消喜欢").assertExists()
    }

    @Test
    fun sliderSeeksAndLyricLinesFollowThePositionAndSeekWhenTapped() {
        play("夏夜星河", "1001")
        compose.onNodeWithText("00:00").assertExists()
        // 03:35 is shown as the total although setUp made the stream 60 seconds long.
        compose.onNodeWithText("03:35").assertExists()
        assertEquals(Color(0xFF0088FF), color("夏夜星河 - 林晓"))
        // The slider's progress is in milliseconds: 30 000 seeks to 00:30, which highlights the
        // line starting at that point.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        assertEquals(30_000L, AudioPlayerManager.currentPosition.value)
        compose.onNodeWithText("00:30").assertExists()
        assertEquals(Color(0xFF0088FF), color("星星落在你眼里"))
        // Tapping a lyric seeks to its time, here 1 000 ms, and moves the highlight to it.
        compose.onNodeWithText("风吹过安静的街").performClick()
        assertEquals(1_000L, AudioPlayerManager.currentPosition.value)
        assertEquals(Color(0xFF0088FF), color("风吹过安静的街"))
        assertEquals(Color(0xFF666666), color("星星落在你眼里"))
    }

    @Test
    fun lyricRules() {
        // Traced: a line with two tags yields one entry per tag; .5 reads as 500 ms, .45 as 450
        // and .123 as 123; a tag with no text, untagged text and a non-numeric tag are dropped;
        // [00:00:05] reads as 50 ms; entries come back sorted by time.
        val lines = parseLyric("[00:03.5][01:00.45]合\n[00:01.123]一\n[00:02]\n纯文字\n[ab:cd]坏\n[00:00:05]零")
        assertEquals(listOf(50L to "零", 1_123L to "一", 3_500L to "合", 60_450L to "合"), lines.map { it.timeMs to it.text })
        // The index is the last line at or before the position, and 0 before the first line: 0 → 0
        // though the first line starts at 50, 50 → 0, 3 499 → 1, 3 500 → 2, 99 000 → 3.
        assertEquals(listOf(0, 0, 1, 2, 3), listOf(0L, 50L, 3_499L, 3_500L, 99_000L).map { currentLyricIndex(lines, it) })
        // Input with no parsed lines yields -1.
        assertEquals(-1, currentLyricIndex(parseLyric(" \n"), 0))
    }
}
