/*
 * Serializable playlist record; cover and description may be null, and songCount defaults to zero.
 */
package com.example.musicglass.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    val id: String,
    val title: String,
    val cover: String? = null,
    val source: String = "netease",
    val description: String? = null,
    val songCount: Int = 0
)
