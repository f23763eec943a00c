package com.example.musicglass.data.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires id and title; a missing duration stays null until the player reports one.
 */
@Serializable
data class Song(
    val id: String,
    val title: String,
    val artist: String = "",
    val album: String? = null,
    val cover: String = "",
    val duration: Long? = null,
    val source: String = "netease"
)
