package com.example.musicglass.data.model

import kotlinx.serialization.Serializable

/**
 * A null url means the source has no playable stream for the song.
 */
@Serializable
data class SongUrl(
    val id: String,
    val url: String? = null,
    val source: String = "netease"
)
