package com.example.musicglass.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.musicglass.ui.MusicViewModel
import com.example.musicglass.ui.components.SourceSelector
import com.kyant.backdrop.Backdrop

/**
 * Home tab: source picker, daily recommendations, recent plays and hot playlists, or the playlist
 * detail while a playlist is open.
 */
@Composable
fun HomeScreen(
    viewModel: MusicViewModel,
    backdrop: Backdrop,
    modifier: Modifier = Modifier
) {
    val currentSource by viewModel.currentSource.collectAsState()
    val visibleSources by viewModel.visibleSources.collectAsState()
    val recommendations by viewModel.recommendations.collectAsState()
    val playHistory by viewModel.playHistory.collectAsState()
    val playlists by viewModel.playlists.collectAsState()
    val isPlaylistDetailOpen by viewModel.isPlaylistDetailOpen.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    if (isPlaylistDetailOpen) {
        OpenPlaylistDetail(viewModel, backdrop, modifier)
        return
    }

    // Rows have no keys: the same song may appear in several sections, and keys must be unique
    // across the whole list.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("发现", style = MaterialTheme.typography.headlineLarge) }
        item {
            SourceSelector(
                selectedSource = currentSource,
                sources = visibleSources,
                onSourceSelected = viewModel::setSource,
                backdrop = backdrop
            )
        }
        error?.let { message -> item { ErrorLine(message) } }
        item(content = HomeScreenComposableSingletons.dailyRecommendHeader)
        itemsIndexed(recommendations) { index, song ->
            SongRow(index, song, backdrop, showIndex = false, onClick = { viewModel.play(song, recommendations) })
        }
        if (playHistory.isNotEmpty()) {
            item(content = HomeScreenComposableSingletons.recentlyPlayedHeader)
            itemsIndexed(playHistory) { index, song ->
                SongRow(index, song, backdrop, showIndex = false, onClick = { viewModel.play(song, playHistory) })
            }
        }
        item(content = HomeScreenComposableSingletons.hotPlaylistsHeader)
        if (isLoading && playlists.isEmpty()) {
            item(content = HomeScreenComposableSingletons.sectionLoading)
        }
        items(playlists) { playlist ->
            PlaylistRow(playlist, backdrop, onClick = { viewModel.loadPlaylist(playlist.id, playlist.source) })
        }
    }
}
