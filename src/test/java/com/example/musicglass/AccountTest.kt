/*
 * Drives account flows through MainActivity: each test starts on the profile tab, which @Before
 * opens after calling StandIn.decoder(), then logs in by QR, SMS code, password or cookie and
 * checks the profile text shared by all four. StandIn.start() runs once for the class, before the
 * activity rule launches. Screen checks go through see, which idles Compose and re-reads the
 * semantics tree inside StandIn.waitFor. State checks read the activity's MusicViewModel, the same
 * instance the screens use.
 */
package com.example.musicglass

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.musicglass.audio.AudioPlayerManager
import com.example.musicglass.ui.MusicViewModel
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 9 (login methods, profile, logout, restore) and job 8's 我的歌单, from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class AccountTest {
    companion object {
        @JvmStatic @BeforeClass fun standIn() = StandIn.start()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter rather than a stored val: compose.activity is only available once the rule has
     * launched the activity, which happens after the test object is built.
     */
    private val vm get() = ViewModelProvider(compose.activity)[MusicViewModel::class.java]

    @Before fun openProfile() {
        StandIn.decoder()
        // useUnmergedTree matches the tab label even when it is merged into a clickable parent
        // node.
        compose.onNodeWithText("我的", useUnmergedTree = true).performClick()
    }

    private fun see(text: String) = StandIn.waitFor(text) {
        compose.waitForIdle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun type(field: String, value: String) = compose.onNodeWithText(field).performTextInput(value)

    /**
     * Every login method below ends at this same nickname and stats line, so one check serves all
     * four tests.
     */
    private fun seeProfile() {
        see("玻璃听众")
        see("等级 Lv.8 · 关注 12 · 粉丝 34 · 歌单 1")
    }

    @Test fun qrLoginAfterScanThenLogoutReturnsToTheMethods() {
        click("获取二维码")
        see("我已扫码")
        see("等待扫码")
        val qr = vm.loginQr.value!!
        assertTrue(qr.qrImageUrl.startsWith("http"))
        assertEquals(200, (URL(qr.loginUrl).openConnection() as HttpURLConnection).responseCode)
        click("我已扫码")
        // The condition is the view model's login flag, not screen text, so it does not depend on
        // the profile being drawn yet.
        StandIn.waitFor("checked now, before the next poll") { vm.isLoggedIn.value }
        seeProfile()
        click("退出登录")
        see("已退出登录")
        see("获取二维码")
        // No node with the nickname must remain after logout.
        assertEquals(0, compose.onAllNodesWithText("玻璃听众").fetchSemanticsNodes().size)
    }

    @Test fun smsLoginRefusesAWrongCodeAndAcceptsTheSentOne() {
        click("验证码")
        type("手机号", "13800138000")
        click("发送验证码")
        see("验证码已发送")
        // The code is taken from the last matching line of StandIn.log, so a code sent earlier in
        // the same run is not used; the pattern only accepts four digits.
        val sent = Regex("""\[sms] netease 13800138000 code (\d{4})""")
            .findAll(StandIn.log.readText()).last().groupValues[1]
        // Five characters can never equal a four-digit code, so this login must fail.
        type("短信验证码", "00000")
        click("登录")
        see("验证码错误")
        // performTextReplacement clears the wrong code first; performTextInput would append to it.
        compose.onNodeWithText("短信验证码").performTextReplacement(sent)
        click("登录")
        seeProfile()
    }

    @Test fun passwordLoginRefusesAWrongPasswordAndIsRestoredAtStart() {
        click("密码")
        type("账号", "13800138000")
        type("登录密码", "wrong")
        click("登录")
        see("登录失败，请检查 Cookie 或改用扫码")
        compose.onNodeWithText("登录密码").performTextReplacement("glass123")
        click("登录")
        seeProfile()
        // A newly created view model, outside the activity, must report the login by itself.
        val restarted = MusicViewModel()
        StandIn.waitFor("restored login") { restarted.isLoggedIn.value }
    }

    @Test fun cookieLoginThenLibraryPlaylistOpensAndPlays() {
        click("Cookie")
        type("Cookie 内容", "MUSIC_U=glass-demo-cookie")
        click("登录")
        seeProfile()
        compose.onNodeWithText("库", useUnmergedTree = true).performClick()
        see("1 个歌单")
        click("我的歌单")
        see("我喜欢的音乐")
        click("我喜欢的音乐")
        see("Midnight Train")
        // The playlist's rows include this title, and its id is 1001, so playback must start on
        // that song.
        click("夏夜星河")
        StandIn.waitFor("playing 1001") { AudioPlayerManager.currentSong.value?.id == "1001" }
    }
}
