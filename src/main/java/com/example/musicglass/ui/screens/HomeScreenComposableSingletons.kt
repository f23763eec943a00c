/*
 * Holds the fixed composable content that the home screen passes into lazy list items, boxes and
 * rows: section headers, loading spinners, artwork placeholder icons, a back icon and an
 * empty-playlist message. Each lambda is a val on a singleton object, so it is created once and
 * the same instance is reused on every composition.
 */
package com.example.musicglass.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Every member captures nothing, so one shared instance per lambda can serve all callers.
 */
internal object HomeScreenComposableSingletons {
    internal val dailyRecommendHeader: @Composable (LazyItemScope.() -> Unit) = {
        SectionHeader("每日推荐")
    }
    internal val recentlyPlayedHeader: @Composable (LazyItemScope.() -> Unit) = {
        SectionHeader("最近播放")
    }
    internal val hotPlaylistsHeader: @Composable (LazyItemScope.() -> Unit) = {
        SectionHeader("热门歌单")
    }
    /**
     * Keeps a section 200.dp tall while it loads, with the spinner centred, so the list has height
     * before data arrives.
     */
    internal val sectionLoading: @Composable (LazyItemScope.() -> Unit) = {
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(200.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
    /**
     * fillMaxSize(0.42f) sizes the note icon to 42% of the enclosing box in both axes, so a 100.dp
     * box gives a 42.dp icon.
     */
    internal val songArtworkPlaceholder: @Composable (BoxScope.() -> Unit) = {
        Icon(imageVector = Icons.Default.MusicNote, contentDescription = null, modifier = Modifier.fillMaxSize(0.42f), tint = Color(0xFF0088FF))
    }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and "Back" is the text screen
     * readers announce.
     */
    internal val backIcon: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }
    /**
     * Same centred spinner as sectionLoading, but 180.dp tall for the list area.
     */
    internal val listLoading: @Composable (LazyItemScope.() -> Unit) = {
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(180.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
    internal val emptyPlaylistItem: @Composable (LazyItemScope.() -> Unit) = {
        EmptyPlaylistPanel("这个歌单暂时没有获取到歌曲")
    }
    /**
     * Uses the same 42% sizing and tint as songArtworkPlaceholder, with a queue icon for
     * playlists.
     */
    internal val playlistArtworkPlaceholder: @Composable (BoxScope.() -> Unit) = {
        Icon(imageVector = Icons.Default.QueueMusic, contentDescription = null, modifier = Modifier.fillMaxSize(0.42f), tint = Color(0xFF0088FF))
    }
}
