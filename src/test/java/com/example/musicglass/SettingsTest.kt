/*
 * Tests the settings screen: wallpaper provider, category and refresh, the hidden free-source
 * switch, and floating lyrics with and without overlay permission. Each test sets a 60-second
 * stream and opens the settings tab in setUp. Checks combine on-screen text and toggle state with
 * MusicViewModel values and Robolectric's record of started and stopped activities and services.
 */
package com.example.musicglass

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.example.musicglass.audio.AudioPlayerManager
import com.example.musicglass.floating.FloatingLyricsService
import com.example.musicglass.ui.MusicViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SettingsTest {
    companion object {
        @JvmStatic @BeforeClass fun standIn() = StandIn.start()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(compose.activity)[MusicViewModel::class.java]
    private val app get() = shadowOf(compose.activity.application)

    @Before fun setUp() {
        StandIn.decoder(60_000)
        tab("设置")
    }

    private fun tab(name: String) = compose.onNodeWithText(name, useUnmergedTree = true).performClick()

    @Test
    fun wallpaperProviderCategoryAndRefresh() {
        // The category picker is hidden until the random-image provider is chosen, and the fixed
        // daily provider hides it again.
        compose.onNodeWithText("壁纸分类").assertDoesNotExist()
        compose.onNodeWithText("uapis 随机").performClick()
        compose.onNodeWithText("壁纸分类").assertExists()
        compose.onNodeWithText("AI 绘图").performClick()
        val url = vm.wallpaperUrl.value
        assertTrue(url, url.startsWith("https://uapis.cn/api/v1/random/image?category=ai_drawing&seed="))
        // Looper time advances one second before the refresh; the new URL must differ yet keep the
        // same category.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithText("换一张").performClick()
        assertNotEquals(url, vm.wallpaperUrl.value)
        assertTrue(vm.wallpaperUrl.value.startsWith("https://uapis.cn/api/v1/random/image?category=ai_drawing&seed="))
        compose.onNodeWithText("Bing 每日").performClick()
        assertEquals("https://api.dujin.org/bing/1920.php", vm.wallpaperUrl.value)
        compose.onNodeWithText("壁纸分类").assertDoesNotExist()
    }

    @Test
    fun sevenTapsOnTheTitleUnlockTheFreeSourceAndBothAreKept() {
        val title = compose.onAllNodesWithText("设置")[0]
        // Six taps leave the switch hidden; the seventh reveals it.
        repeat(6) { title.performClick() }
        compose.onNodeWithText("自由听").assertDoesNotExist()
        title.performClick()
        compose.onNodeWithText("自由听").assertIsOff().performClick().assertIsOn()
        tab("首页")
        compose.onNodeWithText("自由听").assertExists()
        // A new view model reads both flags as true, so unlocking and enabling outlive this
        // activity's instance.
        MusicViewModel().run { assertTrue(isFreeSourceUnlocked.value && isFreeSourceEnabled.value) }
    }

    @Test
    fun floatingLyricsWithoutPermissionAsksForItAndRechecksOnReturn() {
        // Without overlay permission the switch stays off and the overlay-permission settings
        // open; 授权 opens them again.
        compose.onNodeWithText("悬浮歌词").performClick().assertIsOff()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.nextStartedActivity.action)
        compose.onNodeWithText("授权").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        // Moving to STARTED and back to RESUMED runs the return path, after which the permission
        // prompt must be gone.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("需要悬浮窗权限").assertDoesNotExist()
    }

    @Test
    fun floatingLyricsServiceShowsTheCurrentLineUntilSwitchedOff() {
        ShadowSettings.setCanDrawOverlays(true)
        tab("首页")
        StandIn.waitFor("home songs") { compose.onAllNodesWithText("夏夜星河").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("夏夜星河").performClick()
        StandIn.waitFor("playback") { AudioPlayerManager.isPlaying.value }
        compose.onNodeWithContentDescription("返回").performClick()
        tab("设置")
        // Earlier starts are cleared so nextStartedService returns the one the switch triggers.
        app.clearStartedServices()
        compose.onNodeWithText("悬浮歌词").performClick().assertIsOn()
        assertEquals(FloatingLyricsService::class.java.name, app.nextStartedService.component?.className)

        // The service is built and created by hand, and its window manager's shadow exposes the
        // views it adds.
        val service = Robolectric.buildService(FloatingLyricsService::class.java).create()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE))
        // Idling the main looper lets pending updates run before the only TextView's text is read.
        fun line() = shadowOf(Looper.getMainLooper()).idle().let { windows.views.filterIsInstance<TextView>().single().text.toString() }
        assertEquals("夏夜星河 - 林晓", line())
        // Seeking to 2 000 ms replaces the title line with the lyric line active at that time.
        AudioPlayerManager.seekTo(2_000)
        assertEquals("星星落在你眼里", line())
        service.destroy()
        // Destroying the service removes its TextView from the window.
        assertTrue(windows.views.none { it is TextView })

        // Drains recorded stops so the next read returns the one the switch causes.
        while (app.nextStoppedService != null) Unit
        compose.onNodeWithText("悬浮歌词").performClick().assertIsOff()
        assertEquals(FloatingLyricsService::class.java.name, app.nextStoppedService.component?.className)
    }
}
