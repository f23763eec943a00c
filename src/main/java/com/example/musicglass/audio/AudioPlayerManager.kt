/*
 * Single app-wide playback engine that holds at most one MediaPlayer at a time. play() builds a
 * fresh player and prepares it asynchronously; its prepared, completion and error listeners then
 * update the state flows that callers observe. Every change is mirrored into a MediaSession for
 * system media controls and pushed to MusicPlaybackService through intents. init() must run first,
 * since without the stored application context the session is absent and all service calls are
 * skipped.
 */
package com.example.musicglass.audio

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import androidx.core.content.ContextCompat
import com.example.musicglass.data.model.Song
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AudioPlayerManager {
    /**
     * Null until init has created the session.
     */
    val mediaSessionToken: MediaSession.Token?
        get() = mediaSession?.sessionToken

    private var mediaPlayer: MediaPlayer? = null
    /**
     * True only between onPrepared and the next completion, error, stop, release or play; it gates
     * every call that MediaPlayer rejects outside the prepared state.
     */
    private var isPlayerPrepared = false
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()

    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong: StateFlow<Song?> = _currentSong.asStateFlow()

    /**
     * While these are null, skip requests only refresh the service instead of changing songs.
     */
    private var onNextRequested: (() -> Unit)? = null
    private var onPreviousRequested: (() -> Unit)? = null
    private var mediaSession: MediaSession? = null
    private var appContext: Context? = null

    /**
     * Repeated calls keep the first session but refresh the stored context and the session's
     * metadata.
     */
    fun init(context: Context) {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        if (mediaSession == null) {
            mediaSession = MediaSession(applicationContext, "GlassMusicSession").apply {
                setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
                setCallback(object : MediaSession.Callback() {
                    override fun onPlay() {
                        resume()
                    }

                    override fun onPause() {
                        pause()
                    }

                    override fun onStop() {
                        // A stop from a media control stops playback through the manager.
                        stop()
                    }

                    override fun onSkipToNext() {
                        skipNext()
                    }

                    override fun onSkipToPrevious() {
                        skipPrevious()
                    }

                    override fun onSeekTo(pos: Long) {
                        seekTo(pos)
                    }
                })
                // Active from the start here, though updateMediaSession afterwards keeps it active
                // only while a song is loaded.
                isActive = true
            }
        }
        updateMediaSession()
    }

    fun setQueueActions(onPrevious: () -> Unit, onNext: () -> Unit) {
        onPreviousRequested = onPrevious
        onNextRequested = onNext
    }

    fun clearQueueActions() {
        onPreviousRequested = null
        onNextRequested = null
    }

    fun play(song: Song, url: String, onError: () -> Unit) {
        val context = appContext
        _currentSong.value = song
        // The old player is released before a new one is built, so two players never coexist; the
        // song flow already shows the new song even if preparation later fails.
        releasePlayer()
        isPlayerPrepared = false

        try {
            mediaPlayer = MediaPlayer()
            mediaPlayer?.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                setAudioDataSource(this, url, context)
                // Playback starts only here, once asynchronous preparation finishes, and this is
                // the only place the foreground service is started.
                setOnPreparedListener { mp ->
                    isPlayerPrepared = true
                    // Duration and position are in milliseconds, as MediaPlayer reports them.
                    _duration.value = mp.duration.toLong()
                    _currentPosition.value = 0L
                    mp.start()
                    _isPlaying.value = true
                    updateMediaSession()
                    startService()
                }
                // A natural end resets position and state, then asks the queue for the next song;
                // with no queue callback the player simply stays stopped.
                setOnCompletionListener {
                    isPlayerPrepared = false
                    _isPlaying.value = false
                    _currentPosition.value = 0L
                    updateMediaSession()
                    updateService()
                    skipNext()
                }
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener and skipping to the next song.
                setOnErrorListener { _, _, _ ->
                    isPlayerPrepared = false
                    _isPlaying.value = false
                    updateMediaSession()
                    updateService()
                    onError()
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            releasePlayer()
            _isPlaying.value = false
            updateMediaSession()
            updateService()
            onError()
        }
        // Runs on both paths, so system controls show the new title while the stream is still
        // preparing.
        updateMediaSession()
    }

    private fun setAudioDataSource(player: MediaPlayer, url: String, context: Context?) {
        val sourceUri = Uri.parse(url)
        when {
            url.startsWith("content://") && context != null -> {
                // The descriptor is closed by use as soon as setDataSource returns; if the
                // resolver yields null, the URI itself is handed to MediaPlayer instead.
                context.contentResolver.openFileDescriptor(sourceUri, "r")?.use { descriptor ->
                    player.setDataSource(descriptor.fileDescriptor)
                } ?: player.setDataSource(context, sourceUri)
            }
            // Network URLs and bare paths use the string overload, and so does a content or file
            // URI when no context is stored.
            url.startsWith("file://") && context != null -> player.setDataSource(context, sourceUri)
            else -> player.setDataSource(url)
        }
    }

    fun pause() {
        // Calls before preparation or after release are ignored, so a pause pressed during
        // buffering is dropped.
        if (!isPlayerPrepared) return
        mediaPlayer?.pause()
        _isPlaying.value = false
        updateMediaSession()
        updateService()
    }

    fun resume() {
        if (!isPlayerPrepared) return
        mediaPlayer?.start()
        _isPlaying.value = true
        updateMediaSession()
        updateService()
    }

    fun stop() {
        // stop is tried only on a prepared player and any exception is discarded; the player is
        // released either way, so resume does nothing until play runs again.
        runCatching { if (isPlayerPrepared) mediaPlayer?.stop() }
        releasePlayer()
        isPlayerPrepared = false
        _isPlaying.value = false
        updateMediaSession()
        updateService()
    }

    fun seekTo(position: Long) {
        if (!isPlayerPrepared) return
        // The millisecond position is narrowed to Int, and the flow is set immediately rather than
        // after the seek completes.
        mediaPlayer?.seekTo(position.toInt())
        _currentPosition.value = position
        updateMediaSession()
        updateService()
    }

    /**
     * Unlike stop, this also clears the song, duration and position, which turns the session
     * stopped and inactive, and it stops the service instead of refreshing it.
     */
    fun release() {
        releasePlayer()
        _isPlaying.value = false
        _currentPosition.value = 0L
        _duration.value = 0L
        _currentSong.value = null
        updateMediaSession()
        stopService()
    }

    private fun releasePlayer() {
        isPlayerPrepared = false
        mediaPlayer?.release()
        mediaPlayer = null
    }

    /**
     * Nothing else advances the position flow during playback, so a caller must invoke this
     * repeatedly; runCatching absorbs a player that changes state between the check and the reads.
     */
    fun updatePosition() {
        if (!isPlayerPrepared) return
        mediaPlayer?.let { player ->
            runCatching {
                _currentPosition.value = player.currentPosition.toLong()
                // A non-positive duration is skipped so that a known value is not overwritten.
                if (player.duration > 0) {
                    _duration.value = player.duration.toLong()
                }
                // Also corrects the playing flag when the player has stopped on its own.
                _isPlaying.value = player.isPlaying
                updateMediaSession()
            }
        }
    }

    /**
     * The elvis branch runs only when no callback is set, because invoking a Unit-returning lambda
     * yields Unit, never null.
     */
    fun skipNext() {
        onNextRequested?.invoke() ?: updateService()
    }

    fun skipPrevious() {
        onPreviousRequested?.invoke() ?: updateService()
    }

    /**
     * Rebuilds metadata and playback state from the flows on each call; before init it does
     * nothing.
     */
    private fun updateMediaSession() {
        mediaSession?.apply {
            val song = _currentSong.value
            // With no song the title falls back to the app name and artist and album are blank.
            val title = song?.title ?: "GlassMusic"
            val artist = song?.artist ?: ""
            val album = song?.album ?: ""
            setMetadata(
                MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, _duration.value)
                    .build(),
            )
            // The action set is fixed; the state is STOPPED without a song, otherwise PLAYING or
            // PAUSED, and speed 1 or 0 lets controllers extrapolate the position from the given
            // value.
            setPlaybackState(
                PlaybackState.Builder()
                    .setActions(
                        PlaybackState.ACTION_PLAY_PAUSE or
                            PlaybackState.ACTION_PLAY or
                            PlaybackState.ACTION_PAUSE or
                            PlaybackState.ACTION_STOP or
                            PlaybackState.ACTION_SKIP_TO_NEXT or
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                            PlaybackState.ACTION_SEEK_TO,
                    )
                    .setState(
                        if (song == null) PlaybackState.STATE_STOPPED else if (_isPlaying.value) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                        _currentPosition.value,
                        if (_isPlaying.value) 1.0f else 0.0f,
                    )
                    .build(),
            )
            // Active only while a song is loaded, so release deactivates the session.
            isActive = song != null
        }
    }

    /**
     * START and UPDATE intents differ only in their action string, and both go through
     * startForegroundService, which on newer platforms obliges the service to enter the foreground
     * promptly.
     */
    private fun startService() {
        val context = appContext ?: return
        val intent = Intent(context, MusicPlaybackService::class.java).apply {
            action = "com.example.musicglass.action.START"
        }
        ContextCompat.startForegroundService(context, intent)
    }

    private fun updateService() {
        val context = appContext ?: return
        val intent = Intent(context, MusicPlaybackService::class.java).apply {
            action = "com.example.musicglass.action.UPDATE"
        }
        ContextCompat.startForegroundService(context, intent)
    }

    /**
     * Stops the service outright rather than sending an action intent.
     */
    private fun stopService() {
        val context = appContext ?: return
        context.stopService(Intent(context, MusicPlaybackService::class.java))
    }
}
