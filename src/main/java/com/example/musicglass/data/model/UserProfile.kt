/*
 * Holds a user's profile as a serializable value; only id and nickname are required.
 */
package com.example.musicglass.data.model

import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so input that omits them still decodes.
 */
@Serializable
data class UserProfile(
    val id: String,
    val nickname: String,
    val avatar: String? = null,
    val signature: String? = null,
    val level: Int? = null,
    val follows: Int? = null,
    val followers: Int? = null,
    val playlistCount: Int? = null
)
