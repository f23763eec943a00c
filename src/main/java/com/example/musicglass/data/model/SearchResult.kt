/*
 * Search results as song and playlist lists, each empty when missing.
 */
package com.example.musicglass.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val songs: List<Song> = emptyList(),
    val playlists: List<Playlist> = emptyList()
)
