/*
 * Renders the library tab as a small in-screen navigator: a root menu with counts, two song lists
 * (local and favorites), a playlist list, and the playlist detail view. All data comes from
 * MusicViewModel state flows, while which sub-list is showing is kept in local remembered state.
 * Opening a playlist is handed to the view model, and the detail view replaces the whole screen
 * for as long as the view model reports it open. List screens share a title bar with a back button
 * and an empty-state panel.
 */
package com.example.musicglass.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.musicglass.data.model.Playlist
import com.example.musicglass.data.model.Song
import com.example.musicglass.ui.MusicViewModel
import com.example.musicglass.ui.components.AudioPermissionButton
import com.example.musicglass.ui.components.LiquidButton
import com.kyant.backdrop.Backdrop

// ============================================================================
// Library Screen（本地音乐、歌单、个人收藏）
// ============================================================================

/**
 * Library tab: entry points to local songs, user playlists and favorites,
 * or the playlist detail view while a playlist is open.
 */
@Composable
fun LibraryScreen(
    viewModel: MusicViewModel,
    backdrop: Backdrop,
    modifier: Modifier = Modifier
) {
    // Each flow is collected as Compose state, so any emission from the view model recomposes this
    // screen with the new value.
    val localSongs by viewModel.localSongs.collectAsState()
    val favoriteSongs by viewModel.favoriteSongs.collectAsState()
    val userPlaylists by viewModel.userPlaylists.collectAsState()
    val currentPlaylist by viewModel.currentPlaylist.collectAsState()
    val isPlaylistDetailOpen by viewModel.isPlaylistDetailOpen.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    // Sub-view selection lives only in this composition, so it resets to Root whenever
    // LibraryScreen leaves and re-enters the composition, for example after switching tabs.
    var libraryView by remember { mutableStateOf(LibraryView.Root) }

    // Keyed on Unit, so both loads run once each time the screen enters composition, not on every
    // recomposition; they are started in this order, local songs first.
    LaunchedEffect(Unit) {
        viewModel.loadLocalSongs()
        viewModel.loadUserPlaylists()
    }

    // The detail view takes precedence over libraryView. Because the remember call above runs
    // before this branch, libraryView survives while the detail is shown, and clearing the
    // playlist brings back the sub-view that was open, e.g. the playlist list.
    if (isPlaylistDetailOpen) {
        PlaylistDetail(
            playlist = currentPlaylist,
            isLoading = isLoading,
            error = error,
            onBack = viewModel::clearCurrentPlaylist,
            onPlay = { song -> viewModel.play(song, currentPlaylist) },
            backdrop = backdrop,
            modifier = modifier
        )
        // Returning here skips the sub-view switch below, so only one of the two layouts is
        // composed per pass.
        return
    }

    when (libraryView) {
        LibraryView.Root -> {
            LibraryRoot(
                localCount = localSongs.size,
                playlistCount = userPlaylists.size,
                favoriteCount = favoriteSongs.size,
                backdrop = backdrop,
                modifier = modifier,
                onOpenLocal = { libraryView = LibraryView.Local },
                onOpenPlaylists = { libraryView = LibraryView.Playlists },
                onOpenFavorites = { libraryView = LibraryView.Favorites }
            )
        }
        // Back buttons in every sub-view only reset libraryView to Root; they do not touch
        // view-model state.
        LibraryView.Local -> {
            SongLibraryList(
                title = "本地音乐",
                songs = localSongs,
                emptyText = "还没有扫描到本地歌曲",
                backdrop = backdrop,
                modifier = modifier,
                onBack = { libraryView = LibraryView.Root },
                onPlay = { song -> viewModel.play(song, localSongs) },
                emptyAction = {
                    AudioPermissionButton(
                        onGranted = viewModel::loadLocalSongs,
                        backdrop = backdrop
                    ) {
                        Text("授权并扫描", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            )
        }
        // The playlist list does not change libraryView when a playlist is opened; the detail
        // appears only when isPlaylistDetailOpen becomes true.
        LibraryView.Playlists -> {
            PlaylistLibraryList(
                playlists = userPlaylists,
                backdrop = backdrop,
                modifier = modifier,
                onBack = { libraryView = LibraryView.Root },
                onOpenPlaylist = { playlist ->
                    viewModel.loadPlaylist(playlist.id, playlist.source)
                }
            )
        }
        LibraryView.Favorites -> {
            SongLibraryList(
                title = "个人收藏",
                songs = favoriteSongs,
                emptyText = "还没有收藏歌曲",
                backdrop = backdrop,
                modifier = modifier,
                onBack = { libraryView = LibraryView.Root },
                onPlay = { song -> viewModel.play(song, favoriteSongs) }
            )
        }
    }
}

@Composable
private fun LibraryRoot(
    localCount: Int,
    playlistCount: Int,
    favoriteCount: Int,
    backdrop: Backdrop,
    modifier: Modifier,
    onOpenLocal: () -> Unit,
    onOpenPlaylists: () -> Unit,
    onOpenFavorites: () -> Unit
) {
    // The root menu is a LazyColumn of four fixed items: a heading plus one entry per collection.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("资料库", style = MaterialTheme.typography.headlineLarge) }
        item {
            LibraryEntryButton(
                title = "本地音乐",
                subtitle = "$localCount 首歌曲",
                icon = { Icon(Icons.Default.MusicNote, null, tint = Color(0xFF0EA5E9)) },
                backdrop = backdrop,
                onClick = onOpenLocal
            )
        }
        item {
            LibraryEntryButton(
                title = "我的歌单",
                subtitle = "$playlistCount 个歌单",
                icon = { Icon(Icons.Default.LibraryMusic, null, tint = Color(0xFF0EA5E9)) },
                backdrop = backdrop,
                onClick = onOpenPlaylists
            )
        }
        item {
            LibraryEntryButton(
                title = "个人收藏",
                subtitle = "$favoriteCount 首歌曲",
                icon = { Icon(Icons.Default.Favorite, null, tint = Color(0xFFE11D48)) },
                backdrop = backdrop,
                onClick = onOpenFavorites
            )
        }
    }
}

@Composable
private fun LibraryEntryButton(
    title: String,
    subtitle: String,
    icon: @Composable () -> Unit,
    backdrop: Backdrop,
    onClick: () -> Unit
) {
    LiquidButton(
        onClick = onClick,
        backdrop = backdrop,
        modifier = Modifier.fillMaxWidth(),
        tint = Color.White.copy(alpha = 0.56f),
        content = {
            icon()
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                Text(
                    subtitle,
                    color = Color(0xFF666666),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

@Composable
private fun SongLibraryList(
    title: String,
    songs: List<Song>,
    emptyText: String,
    backdrop: Backdrop,
    modifier: Modifier,
    onBack: () -> Unit,
    onPlay: (Song) -> Unit,
    emptyAction: (@Composable () -> Unit)? = null
) {
    // Song lists always put the title bar first, then either one empty panel or one row per song.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { LibraryTitleBar(title = title, backdrop = backdrop, onBack = onBack) }
        if (songs.isEmpty()) {
            item { EmptyLibraryPanel(emptyText, emptyAction) }
        } else {
            // Keys join source and id, so a song with the same id from two sources still gets two
            // distinct keys. Keys must be unique within the list; two entries sharing both source
            // and id would make LazyColumn throw.
            items(songs, key = { "${it.source}:${it.id}" }) { song ->
                SongRow(
                    index = songs.indexOf(song),
                    song = song,
                    backdrop = backdrop,
                    showIndex = false,
                    onClick = { onPlay(song) }
                )
            }
        }
    }
}

@Composable
private fun PlaylistLibraryList(
    playlists: List<Playlist>,
    backdrop: Backdrop,
    modifier: Modifier,
    onBack: () -> Unit,
    onOpenPlaylist: (Playlist) -> Unit
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { LibraryTitleBar(title = "我的歌单", backdrop = backdrop, onBack = onBack) }
        if (playlists.isEmpty()) {
            item {
                EmptyLibraryPanel(
                    text = "还没有创建的歌单",
                    action = null
                )
            }
        } else {
            // Same source:id key rule as the song list applies to playlists.
            items(playlists, key = { "${it.source}:${it.id}" }) { playlist ->
                LiquidGlassCard(
                    backdrop = backdrop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenPlaylist(playlist) }
                ) {
                    Text(playlist.title, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    // The count shown is the playlist's own songCount field, not the size of a
                    // loaded song list.
                    Text(
                        "${playlist.songCount} 首歌曲",
                        color = Color(0xFF64748B),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

@Composable
private fun LibraryTitleBar(title: String, backdrop: Backdrop, onBack: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back button has no width modifier, so it stays compact and the title sits beside it
        // in the row.
        LiquidButton(
            onClick = onBack,
            backdrop = backdrop,
            tint = Color.White.copy(alpha = 0.56f),
            content = {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "返回")
            }
        )
        Text(title, style = MaterialTheme.typography.headlineMedium)
    }
}

/**
 * Internal so other screens in the module can reuse the same empty-state look; action is optional
 * and is placed under the message row when given.
 */
@Composable
internal fun EmptyLibraryPanel(
    text: String,
    action: (@Composable () -> Unit)?
) {
    // Modifier order matters here: clip comes before background so the fill follows the rounded
    // corners, and padding comes after background so the tinted area includes the 16dp inset.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White.copy(alpha = 0.46f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(Icons.Default.LibraryMusic, null, tint = Color(0xFF0088FF))
            Text(text, color = Color(0xFF666666), style = MaterialTheme.typography.bodyMedium)
        }
        // A null action adds nothing, leaving only the icon and message row.
        action?.invoke()
    }
}
