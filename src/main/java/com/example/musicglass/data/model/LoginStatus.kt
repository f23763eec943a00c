/*
 * Serializable login status code and message; loggedIn defaults to false.
 */
package com.example.musicglass.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginStatus(
    val code: Int,
    val message: String,
    val loggedIn: Boolean = false
)
