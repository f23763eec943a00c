package com.example.musicglass.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.musicglass.data.model.Song
import com.example.musicglass.ui.MusicViewModel
import com.example.musicglass.ui.components.LiquidButton
import com.kyant.backdrop.Backdrop

/**
 * PlaylistDetail over the view model's open playlist; its songs are the queue of the one played.
 */
@Composable
internal fun OpenPlaylistDetail(viewModel: MusicViewModel, backdrop: Backdrop, modifier: Modifier) {
    val currentPlaylist by viewModel.currentPlaylist.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    PlaylistDetail(
        playlist = currentPlaylist,
        isLoading = isLoading,
        error = error,
        onBack = viewModel::clearCurrentPlaylist,
        onPlay = { song -> viewModel.play(song, currentPlaylist) },
        backdrop = backdrop,
        modifier = modifier
    )
}

/**
 * Songs of the open playlist with a back button; loading wins over the empty panel, so an empty
 * list only shows the panel once loading has finished.
 */
@Composable
internal fun PlaylistDetail(
    playlist: List<Song>,
    isLoading: Boolean,
    error: String?,
    onBack: () -> Unit,
    onPlay: (Song) -> Unit,
    backdrop: Backdrop,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                LiquidButton(
                    onClick = onBack,
                    backdrop = backdrop,
                    tint = Color.White.copy(alpha = 0.56f),
                    content = HomeScreenComposableSingletons.backIcon
                )
                Text("歌单", style = MaterialTheme.typography.headlineMedium)
            }
        }
        if (error != null) item { ErrorLine(error) }
        when {
            isLoading -> item(content = HomeScreenComposableSingletons.listLoading)
            playlist.isEmpty() -> item(content = HomeScreenComposableSingletons.emptyPlaylistItem)
            // No keys: a playlist may list the same song twice, which keys would reject.
            else -> itemsIndexed(playlist) { index, song ->
                SongRow(index, song, backdrop, showIndex = true, onClick = { onPlay(song) })
            }
        }
    }
}
