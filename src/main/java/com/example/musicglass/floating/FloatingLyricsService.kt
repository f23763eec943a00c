/*
 * Places a translucent, non-touchable text window near the top of the screen and keeps its text on
 * the lyric line that matches the playback position. The lyric text comes from FloatingLyricsState
 * and the position from AudioPlayerManager; both flows are combined on the main dispatcher, so
 * each change rewrites the view. onDestroy cancels the collection before removing the window, so
 * no update reaches a detached view.
 */
package com.example.musicglass.floating

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.example.musicglass.audio.AudioPlayerManager
import com.example.musicglass.ui.screens.currentLyricIndex
import com.example.musicglass.ui.screens.parseLyric
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Shows the current lyric line in an overlay window while running. The window is added once in
 * onCreate, so starting the service again does not add a second one.
 */
class FloatingLyricsService : Service() {
    /**
     * SupervisorJob keeps one failing child from cancelling the scope; Main is needed because the
     * collector writes to the TextView.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var windowManager: WindowManager
    private var textView: TextView? = null

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val density = resources.displayMetrics.density
        val view = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
            // Sizes are given in dp and converted with density, so 16 dp at density 2.75 becomes
            // 44 px.
            setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), (8 * density).toInt())
            background = GradientDrawable().apply {
                setColor(0x99000000.toInt())
                cornerRadius = 12 * density
            }
        }
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, and addView fails
        // without it. NOT_FOCUSABLE and NOT_TOUCHABLE let keys and touches pass through to the
        // apps below.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // The window is centred horizontally, 80 dp below the top edge.
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = (80 * density).toInt()
        }
        windowManager.addView(view, params)
        textView = view
        scope.launch {
            // Parsing happens only when the lyric text changes, not on every position update.
            val lines = FloatingLyricsState.lyrics.map { parseLyric(it) }
            // An empty parsed list blanks the text. Otherwise currentLyricIndex picks the line for
            // the position, and its result is used directly as a list index.
            combine(lines, AudioPlayerManager.currentPosition) { parsed, position ->
                if (parsed.isEmpty()) "" else parsed[currentLyricIndex(parsed, position)].text
            }.collect { view.text = it }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Cancelling first stops the collector before its view is removed.
        scope.cancel()
        // textView is set only after addView succeeds, so only a window that was added gets
        // removed.
        textView?.let { windowManager.removeView(it) }
        textView = null
        super.onDestroy()
    }
}
