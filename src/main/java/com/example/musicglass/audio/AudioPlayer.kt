/*
 * Thin instance wrapper over the AudioPlayerManager singleton: every method forwards directly, and
 * its flows are the manager's own objects, so all AudioPlayer instances share one player and one
 * playback state.
 */
package com.example.musicglass.audio

import android.content.Context
import com.example.musicglass.data.model.Song
import kotlinx.coroutines.flow.StateFlow

class AudioPlayer {

    companion object {
        /**
         * Hands the manager the context it stores for its media session, content URI access and
         * service intents.
         */
        fun init(context: Context) {
            AudioPlayerManager.init(context)
        }
    }

    val isPlaying: StateFlow<Boolean> = AudioPlayerManager.isPlaying
    val currentPosition: StateFlow<Long> = AudioPlayerManager.currentPosition
    val duration: StateFlow<Long> = AudioPlayerManager.duration
    val currentSong: StateFlow<Song?> = AudioPlayerManager.currentSong

    fun play(song: Song, url: String, onError: () -> Unit) {
        AudioPlayerManager.play(song, url, onError)
    }

    fun pause() {
        AudioPlayerManager.pause()
    }

    fun resume() {
        AudioPlayerManager.resume()
    }

    fun stop() {
        AudioPlayerManager.stop()
    }

    fun seekTo(position: Long) {
        AudioPlayerManager.seekTo(position)
    }

    fun release() {
        AudioPlayerManager.release()
    }

    fun updatePosition() {
        AudioPlayerManager.updatePosition()
    }

    /**
     * The stored callbacks are what skip requests from system media controls and the end of a song
     * invoke, until clearQueueActions removes them.
     */
    fun setQueueActions(onPrevious: () -> Unit, onNext: () -> Unit) {
        AudioPlayerManager.setQueueActions(onPrevious, onNext)
    }

    fun clearQueueActions() {
        AudioPlayerManager.clearQueueActions()
    }
}
