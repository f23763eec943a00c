/*
 * Serializable outcome of a login action: a success flag plus a message.
 */
package com.example.musicglass.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginActionResult(
    val success: Boolean,
    val message: String
)
