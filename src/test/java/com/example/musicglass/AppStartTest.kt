/*
 * Checks bottom navigation from a cold start: the activity opens on Home, then each tab is clicked
 * in turn and a text only that screen shows must exist. The list ends on Home, so the first tab is
 * also reached by a click and not only as the default.
 */
package com.example.musicglass

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @JvmStatic @BeforeClass fun standIn() = StandIn.start()
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeAndEachTabOpensItsScreen() {
        compose.onNodeWithText("发现").assertExists()
        listOf("搜索" to "歌曲、歌手", "库" to "资料库", "我的" to "获取二维码", "设置" to "悬浮歌词", "首页" to "发现")
            .forEach { (tab, shown) ->
                compose.onNodeWithText(tab, useUnmergedTree = true).performClick()
                compose.waitForIdle()
                compose.onNodeWithText(shown).assertExists()
            }
    }
}
