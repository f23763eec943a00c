/*
 * Enumerates four login methods, each carrying a fixed label string.
 */
package com.example.musicglass.ui.screens

internal enum class LoginMethod(val label: String) {
    Qr("扫码"),
    Sms("验证码"),
    Password("密码"),
    Cookie("Cookie")
}
