/*
 * Serializable QR login data; source defaults to "netease" unless given.
 */
package com.example.musicglass.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginQr(
    val key: String,
    val loginUrl: String,
    val qrImageUrl: String,
    val source: String = "netease"
)
