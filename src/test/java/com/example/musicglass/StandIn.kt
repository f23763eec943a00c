package com.example.musicglass

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.net.Socket

/**
 * Test support: starts the music API stand-in from stubs/ once per run (unless one already
 * listens on the app's setting), and plays the host's part of the device's decoder.
 */
object StandIn {
    const val PORT = 3300
    val log = File("target/stand-in.log")
    private var process: Process? = null

    fun start() {
        if (process != null || answers()) return
        process = ProcessBuilder("python3", "stubs/music_api/server.py", "--port", "$PORT")
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process?.destroy() })
        repeat(100) { if (answers()) return; Thread.sleep(100) }
        error("the music API stand-in did not start: ${log.readText()}")
    }

    private fun answers() = runCatching { Socket("127.0.0.1", PORT).close() }.isSuccess

    /** Every stream decodes as [durationMs] long, except [failing] URLs, which throw. */
    fun decoder(durationMs: Int = 3_000, failing: Set<String> = emptySet()) {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
        failing.forEach {
            ShadowMediaPlayer.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(it), java.io.IOException("bad stream"))
        }
    }

    /** Runs the main looper until [done] holds, while the IO threads talk to the stand-in. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
