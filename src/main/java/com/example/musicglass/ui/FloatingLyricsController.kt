/*
 * Starts or stops the floating lyrics service through a saved application context, and first
 * checks the permission to draw over other apps. initialize must run first; without it, the
 * permission check reports false and the other calls return without acting.
 */
package com.example.musicglass.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.example.musicglass.floating.FloatingLyricsService

internal object FloatingLyricsController {
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    fun isOverlayPermissionGranted(): Boolean {
        val context = appContext ?: return false
        return Settings.canDrawOverlays(context)
    }

    fun requestOverlayPermission() {
        val context = appContext ?: return
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${context.packageName}")
        ).apply {
            // This flag is needed because the settings screen is opened from an application
            // context, not from an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun setEnabled(enabled: Boolean) {
        val context = appContext ?: return
        // Enabling without the permission only opens the settings screen and returns, so the
        // service stays stopped until setEnabled(true) is called again.
        if (enabled && !isOverlayPermissionGranted()) {
            requestOverlayPermission()
            return
        }
        val intent = Intent(context, FloatingLyricsService::class.java)
        // Stopping needs no permission check.
        if (enabled) context.startService(intent) else context.stopService(intent)
    }
}
