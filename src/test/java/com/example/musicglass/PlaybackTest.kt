/*
 * Tests playback through the running app: the notification and its service, advancing on
 * completion, fallback across sources, the sleep timer and a stop from the media session. Player
 * state is read from AudioPlayerManager's isPlaying and currentSong values. idle advances
 * Robolectric's main looper by a given time and then lets Compose settle, so timed behaviour runs
 * without real waiting. StandIn.decoder is reset before each test and can be given failing URLs or
 * a stream length.
 */
package com.example.musicglass

import android.app.Notification
import android.media.session.MediaSession
import android.os.Looper
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.musicglass.audio.AudioPlayerManager
import com.example.musicglass.audio.MusicPlaybackService
import com.example.musicglass.ui.MusicViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PlaybackTest {
    companion object {
        @JvmStatic @BeforeClass fun standIn() = StandIn.start()
        /**
         * Base of the audio URLs the fallback test names as failing or expected.
         */
        const val AUDIO = "http://127.0.0.1:3300/audio"
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val playing get() = AudioPlayerManager.isPlaying.value
    private val song get() = AudioPlayerManager.currentSong.value?.title

    @Before fun decoder() = StandIn.decoder()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitPlaying(title: String) = StandIn.waitFor("$title playing") { playing && song == title }
    private fun tap(description: String) = compose.onNodeWithContentDescription(description).performClick()
    /**
     * Advancing the main looper runs delayed work that is due; waitForIdle then lets Compose
     * recompose with the new state.
     */
    private fun idle(time: Duration) { shadowOf(Looper.getMainLooper()).idleFor(time); compose.waitForIdle() }
    private fun minutes(n: Int) = repeat(n) { idle(Duration.ofMinutes(1)) } // the countdown is driven a minute at a time

    private fun playFromHome(title: String) {
        StandIn.waitFor(title) { shown(title) }
        compose.onAllNodesWithText(title)[0].performClick()
        waitPlaying(title)
    }

    @Test
    fun aSongTappedOnHomePlaysWithAForegroundNotificationWhoseControlsReachThePlayer() {
        playFromHome("雨后初晴") // 每日推荐: 雨后初晴, Midnight Train, 夏夜星河
        tap("返回")
        compose.onNode(hasText("雨后初晴") and hasAnyDescendant(hasContentDescription("Next"))).assertExists()

        val app = compose.activity.application
        // Every recorded service start is drained and the last one carrying the START action is
        // kept, so the service is built from the intent the app really sent.
        val start = generateSequence { shadowOf(app).nextStartedService }
            .last { it.action == "com.example.musicglass.action.START" }
        // Delivering that intent through startCommand is what makes the service post its
        // foreground notification.
        val service = Robolectric.buildService(MusicPlaybackService::class.java, start).create().startCommand(0, 1).get()
        fun notification() = shadowOf(service).lastForegroundNotification
        assertEquals("雨后初晴", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Replays the intent saved in the notification's action at the given position; the checks
        // below show 1 toggles pause and play, 2 moves to the next song and 0 back to the
        // previous.
        fun press(action: Int) =
            service.onStartCommand(shadowOf(notification().actions[action].actionIntent).savedIntent, 0, 2)
        press(1)
        assertFalse(playing)
        press(1)
        assertTrue(playing)
        press(2)
        waitPlaying("Midnight Train")
        press(0)
        waitPlaying("雨后初晴")
    }

    @Test
    fun completionPlaysTheNextSongAndTheQueueWrapsAtBothEnds() {
        playFromHome("Midnight Train")
        idle(Duration.ofSeconds(3)) // the stream's length
        waitPlaying("夏夜星河")
        // The queue is 雨后初晴, Midnight Train, 夏夜星河: next from the last wraps to the first, and
        // previous from the first wraps back to the last.
        tap("下一首")
        waitPlaying("雨后初晴")
        tap("上一首")
        waitPlaying("夏夜星河")
    }

    @Test
    fun aSongFallsBackPastAFailingSourceAndAllSourcesFailingShowsTheError() {
        // Two URLs are made to fail: 1001's only candidate and the k202 copy the second song falls
        // back to.
        StandIn.decoder(failing = setOf("$AUDIO/netease/1001.wav", "$AUDIO/kugou/k202.wav"))
        StandIn.waitFor("home") { shown("夏夜星河") }
        compose.onAllNodesWithText("夏夜星河")[0].performClick() // netease: its own URL is the only candidate
        tap("返回")
        StandIn.waitFor("the error line") { shown("这首歌所有可用音源都播放失败") }
        assertFalse(playing)

        compose.onNodeWithText("QQ音乐").performClick()
        StandIn.waitFor("QQ音乐's songs") { shown("月光码头") }
        playFromHome("雨后初晴") // q102 has no URL; kugou's k202 fails; the free source's copy plays
        val viewModel = ViewModelProvider(compose.activity)[MusicViewModel::class.java]
        assertEquals("$AUDIO/netease/1002.wav", viewModel.currentSongUrl.value?.url)
    }

    @Test
    fun theSleepTimerCountsDownPausesAtZeroAndCanBeCancelled() {
        // A two-hour stream cannot end during the 30 simulated minutes, so the pause can only come
        // from the timer.
        StandIn.decoder(durationMs = 7_200_000)
        playFromHome("雨后初晴")
        tap("睡眠定时")
        compose.onNodeWithText("30分").performClick()
        // The sheet is reopened to read the remaining time.
        tap("睡眠定时")
        compose.onNodeWithText("剩余 30 分钟后自动暂停").assertExists()
        minutes(1)
        compose.onNodeWithText("剩余 29 分钟后自动暂停").assertExists()
        minutes(29)
        // After 1 + 29 minutes the countdown reaches zero, playback pauses and the sheet shows its
        // initial hint again.
        assertFalse(playing)
        compose.onNodeWithText("选择倒计时，到点后自动暂停播放。").assertExists()

        compose.onNodeWithText("15分").performClick()
        tap("播放")
        tap("睡眠定时")
        compose.onNodeWithText("取消定时").performClick()
        // After cancelling, the full 15 minutes pass and playback must still be running.
        minutes(15)
        assertTrue(playing)
    }

    @Test
    fun aStopFromTheMediaSessionStopsPlayback() {
        playFromHome("雨后初晴")
        // The host's session manager doesn't route a MediaController's commands; the system's path
        // into the app is the session's callback stub.
        val session = ReflectionHelpers.getField<MediaSession>(AudioPlayerManager, "mediaSession")
        // onStop is invoked directly on the session's callback stub with the app's own package
        // name.
        ReflectionHelpers.getField<MediaSession.CallbackStub>(session, "mCbStub").onStop(compose.activity.packageName, 0, 0)
        StandIn.waitFor("playback stopped", 3_000) { !playing }
    }
}
