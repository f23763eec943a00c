/*
 * Keeps every piece of music-screen UI state in a private MutableStateFlow with a read-only view,
 * and turns user actions into calls on MusicApi and AudioPlayer. Playback runs from play through
 * resolveAndPlay and resolvePlaybackCandidates to playResolvedCandidate, which moves on to the
 * next resolved URL each time the player reports an error. playbackAttemptSerial stamps each
 * attempt, so coroutines and callbacks from older attempts drop their results. Login data is kept
 * per source id in loggedInSources, profileCache and playlistsCache, and setSource copies the
 * selected source's entries into the flows. QR polling, progress polling and the sleep timer each
 * run in their own Job, and onCleared cancels them.
 */
package com.example.musicglass.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.musicglass.audio.AudioPlayer
import com.example.musicglass.data.MusicApi
import com.example.musicglass.data.createMusicApi
import com.example.musicglass.data.model.LoginQr
import com.example.musicglass.data.model.MusicSource
import com.example.musicglass.data.model.Playlist
import com.example.musicglass.data.model.Song
import com.example.musicglass.data.model.SongUrl
import com.example.musicglass.data.model.UserProfile
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Both dependencies default to newly built instances, so a caller may pass its own.
 */
class MusicViewModel(
    private val api: MusicApi = createMusicApi(),
    private val audioPlayer: AudioPlayer = AudioPlayer()
) : ViewModel() {
    /**
     * Holds a plain source id string; "netease" is the starting value. Many loaders read .value
     * when their coroutine runs, so changes should go through setSource, which also resets the
     * source-specific state.
     */
    private val _currentSource = MutableStateFlow("netease")
    val currentSource = _currentSource.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    private val _searchResults = MutableStateFlow<List<Song>>(emptyList())
    val searchResults = _searchResults.asStateFlow()

    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists = _playlists.asStateFlow()

    /**
     * Songs of the opened playlist detail; empty both before loading finishes and when no detail
     * is open. play and playNext also use it as a fallback queue.
     */
    private val _currentPlaylist = MutableStateFlow<List<Song>>(emptyList())
    val currentPlaylist = _currentPlaylist.asStateFlow()

    private val _isPlaylistDetailOpen = MutableStateFlow(false)
    val isPlaylistDetailOpen = _isPlaylistDetailOpen.asStateFlow()

    private val _currentSong = MutableStateFlow<Song?>(null)
    val currentSong = _currentSong.asStateFlow()

    /**
     * Set only when a resolved candidate starts playing, so it may come from a fallback source
     * rather than the current song's own source.
     */
    private val _currentSongUrl = MutableStateFlow<SongUrl?>(null)
    val currentSongUrl = _currentSongUrl.asStateFlow()

    private val _playQueue = MutableStateFlow<List<Song>>(emptyList())
    val playQueue = _playQueue.asStateFlow()

    /**
     * Set to true as soon as play is called, before any URL resolves; the progress loop then
     * copies the player's real state every 500 ms.
     */
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying = _isPlaying.asStateFlow()

    /**
     * Exposed directly from AudioPlayer; startProgressUpdate moves them forward by calling
     * updatePosition.
     */
    val currentPosition = audioPlayer.currentPosition
    val duration = audioPlayer.duration

    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _currentScreen = MutableStateFlow(Screen.Home)
    val currentScreen = _currentScreen.asStateFlow()

    private val _isPlayerVisible = MutableStateFlow(false)
    val isPlayerVisible = _isPlayerVisible.asStateFlow()

    /**
     * Cleared at the start of each play and filled once a lyric has been fetched or a candidate is
     * chosen.
     */
    private val _currentLyric = MutableStateFlow("")
    val currentLyric = _currentLyric.asStateFlow()

    private val _favoriteSongs = MutableStateFlow<List<Song>>(emptyList())
    val favoriteSongs = _favoriteSongs.asStateFlow()

    /**
     * Newest first, at most 50 entries, unique by source and id (see addToHistory).
     */
    private val _playHistory = MutableStateFlow<List<Song>>(emptyList())
    val playHistory = _playHistory.asStateFlow()

    private val _recommendations = MutableStateFlow<List<Song>>(emptyList())
    val recommendations = _recommendations.asStateFlow()

    /**
     * null means no timer is running; otherwise it holds the whole minutes left.
     */
    private val _sleepTimerMinutes = MutableStateFlow<Int?>(null)
    val sleepTimerMinutes = _sleepTimerMinutes.asStateFlow()

    private val _localSongs = MutableStateFlow<List<Song>>(emptyList())
    val localSongs = _localSongs.asStateFlow()

    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn = _isLoggedIn.asStateFlow()

    private val _userProfile = MutableStateFlow<UserProfile?>(null)
    val userProfile = _userProfile.asStateFlow()

    private val _loginQr = MutableStateFlow<LoginQr?>(null)
    val loginQr = _loginQr.asStateFlow()

    private val _loginMessage = MutableStateFlow("")
    val loginMessage = _loginMessage.asStateFlow()

    private val _isLoginLoading = MutableStateFlow(false)
    val isLoginLoading = _isLoginLoading.asStateFlow()

    private val _userPlaylists = MutableStateFlow<List<Playlist>>(emptyList())
    val userPlaylists = _userPlaylists.asStateFlow()

    private val _wallpaperProvider = MutableStateFlow(WallpaperProvider.Bing)
    val wallpaperProvider = _wallpaperProvider.asStateFlow()

    private val _wallpaperCategory = MutableStateFlow(WallpaperCategory.AcgPc)
    val wallpaperCategory = _wallpaperCategory.asStateFlow()

    /**
     * Property initializers run top to bottom, and createWallpaperUrl reads the provider and
     * category flows, so those two must stay declared above this line.
     */
    private val _wallpaperUrl = MutableStateFlow(createWallpaperUrl())
    val wallpaperUrl = _wallpaperUrl.asStateFlow()

    /**
     * Read from preferences once at construction; unlockFreeSourceEasterEgg is the only place here
     * that changes it.
     */
    private val _isFreeSourceUnlocked = MutableStateFlow(AppPreferences.isFreeSourceUnlocked())
    val isFreeSourceUnlocked: StateFlow<Boolean> = _isFreeSourceUnlocked.asStateFlow()

    /**
     * Requires the unlock as well, so a stored enabled flag without the unlock flag starts as
     * false.
     */
    private val _isFreeSourceEnabled =
        MutableStateFlow(AppPreferences.isFreeSourceUnlocked() && AppPreferences.isFreeSourceEnabled())
    val isFreeSourceEnabled: StateFlow<Boolean> = _isFreeSourceEnabled.asStateFlow()

    private val _isFloatingLyricsEnabled =
        MutableStateFlow(AppPreferences.isFloatingLyricsEnabled())
    val isFloatingLyricsEnabled: StateFlow<Boolean> = _isFloatingLyricsEnabled.asStateFlow()

    /**
     * A snapshot taken at construction; refreshFloatingLyricsPermission and
     * setFloatingLyricsEnabled read it again.
     */
    private val _hasFloatingLyricsPermission =
        MutableStateFlow(FloatingLyricsController.isOverlayPermissionGranted())
    val hasFloatingLyricsPermission = _hasFloatingLyricsPermission.asStateFlow()

    /**
     * The three default sources, plus Free only when enabled; it must come after
     * _isFreeSourceEnabled, and setFreeSourceEnabled rebuilds it with the same expression.
     */
    private val _visibleSources =
        MutableStateFlow(defaultSources() + if (_isFreeSourceEnabled.value) listOf(MusicSource.Free) else emptyList())
    val visibleSources = _visibleSources.asStateFlow()

    /**
     * Login bookkeeping keyed by source id, changed only through updateLoginState and
     * refreshUserData; a logout removes that source from all three.
     */
    private val loggedInSources = mutableSetOf<String>()
    private val profileCache = mutableMapOf<String, UserProfile>()
    private val playlistsCache = mutableMapOf<String, List<Playlist>>()

    // 定时器
    private var sleepTimerJob: Job? = null
    /**
     * At most one QR polling loop exists, because startLoginQrPolling and stopLoginQrPolling
     * cancel the previous job first.
     */
    private var qrPollingJob: Job? = null

    /**
     * Holds the single position-polling loop; starting a new one cancels the old one.
     */
    private var progressJob: Job? = null
    /**
     * Only ever grows; compared against a captured copy to spot outdated playback work.
     */
    private var playbackAttemptSerial = 0

    /**
     * Queue actions are registered first, so the player's own next and previous controls reach
     * playNext and playPrevious. Each loader below launches its own coroutine, so they run
     * concurrently for the starting source.
     */
    init {
        audioPlayer.setQueueActions(
            onNext = ::playNext,
            onPrevious = ::playPrevious
        )
        FloatingLyricsController.setEnabled(_isFloatingLyricsEnabled.value)
        loadHotPlaylists()
        loadRecommendations()
        restoreLoginState()
        loadLocalSongs()
    }

    fun navigateTo(screen: Screen) { _currentScreen.value = screen }
    fun showPlayer() { _isPlayerVisible.value = true }
    fun hidePlayer() { _isPlayerVisible.value = false }
    fun seekTo(position: Long) { audioPlayer.seekTo(position) }

    /**
     * Does nothing for "free" unless it is enabled, and does nothing for the source already
     * selected. Otherwise it clears search, detail and login UI, restores the login view from the
     * per-source caches, and reloads the source's content.
     */
    fun setSource(source: String) {
        if (source == "free" && !_isFreeSourceEnabled.value) return
        if (_currentSource.value == source) return
        _currentSource.value = source
        _currentPlaylist.value = emptyList()
        _isPlaylistDetailOpen.value = false
        _searchResults.value = emptyList()
        _isLoggedIn.value = source in loggedInSources
        _userProfile.value = profileCache[source]
        syncLibraryPlaylists()
        _loginQr.value = null
        _loginMessage.value = ""
        _error.value = null
        stopLoginQrPolling()
        loadHotPlaylists()
        loadRecommendations()
        // If the source is cached as logged in but its profile is missing or the combined library
        // list is empty, user data is fetched again; otherwise the API is asked for the login
        // state, which also covers sources not seen before.
        if (_isLoggedIn.value && (_userProfile.value == null || _userPlaylists.value.isEmpty())) {
            refreshUserData(source)
        } else {
            checkLoginState(source)
        }
    }

    fun onSearchQueryChange(query: String) { _searchQuery.value = query }

    /**
     * A query that is blank after trimming is ignored. On failure the previous results stay and
     * only the error is set.
     */
    fun search() {
        val query = _searchQuery.value.trim()
        if (query.isEmpty()) return
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val result = api.search(query, _currentSource.value)
                _searchResults.value = result.songs
            } catch (e: Exception) {
                _error.value = e.message ?: "搜索失败"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The source is read inside the coroutine; a failure leaves the previous playlists in place.
     */
    fun loadHotPlaylists() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                _playlists.value = api.getHotPlaylists(_currentSource.value)
            } catch (e: Exception) {
                _error.value = e.message ?: "加载歌单失败"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Opens the detail view at once with an empty list, so the UI can show loading before the
     * songs arrive.
     */
    fun loadPlaylist(id: String, source: String = _currentSource.value) {
        viewModelScope.launch {
            _isPlaylistDetailOpen.value = true
            _currentPlaylist.value = emptyList()
            _isLoading.value = true
            _error.value = null
            try {
                _currentPlaylist.value = api.getPlaylist(id, source)
            } catch (e: Exception) {
                _error.value = e.message ?: "加载歌单详情失败"
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * When queue is empty, the queue comes from the first non-empty list among current playlist,
     * search results, recommendations and history. Example: an empty playlist and 20 search
     * results give a 20-song queue. If all of them are empty, the existing queue is kept when it
     * already contains the song (same id and source), and otherwise it becomes just this song.
     */
    fun play(song: Song, queue: List<Song> = emptyList(), showPlayer: Boolean = true) {
        // Each call bumps the serial; async work and failure callbacks from earlier calls
        // compare against it and drop their results once a newer play() has started.
        playbackAttemptSerial += 1
        val playbackSerial = playbackAttemptSerial
        // Stops the old progress loop and the player before any state changes, so nothing from the
        // previous song is still ticking.
        progressJob?.cancel()
        audioPlayer.stop()
        val queueToUse = queue.ifEmpty {
            _currentPlaylist.value.ifEmpty { _searchResults.value }
                .ifEmpty { _recommendations.value }
                .ifEmpty { _playHistory.value }
        }
        if (queueToUse.isNotEmpty()) {
            _playQueue.value = queueToUse
        } else if (_playQueue.value.none { it.id == song.id && it.source == song.source }) {
            _playQueue.value = listOf(song)
        }
        _currentSong.value = song
        _isPlaying.value = true
        _isPlayerVisible.value = showPlayer
        _currentLyric.value = ""
        updateFloatingLyrics("")
        addToHistory(song)
        // URL resolution runs in the background; play returns with the UI already showing the new
        // song.
        viewModelScope.launch { resolveAndPlay(playbackSerial, song) }
    }

    private suspend fun resolveAndPlay(
        playbackSerial: Int,
        song: Song
    ) {
        try {
            // A lyric error becomes an empty string, so a missing lyric never blocks playback. The
            // serial is checked after every suspension point because another play may have started
            // meanwhile.
            val originalLyric = runCatching { api.getLyric(song.id, song.source).trim() }.getOrDefault("")
            if (playbackSerial != playbackAttemptSerial) return
            if (originalLyric.isNotBlank()) {
                _currentLyric.value = originalLyric
                updateFloatingLyrics(originalLyric)
            }

            // Throws when no candidate exists; the catch below turns that into an error message,
            // unless the attempt is already outdated.
            val candidates = resolvePlaybackCandidates(song, originalLyric)
            if (playbackSerial != playbackAttemptSerial) return
            playResolvedCandidate(song, candidates, 0, playbackSerial)
        } catch (exception: Exception) {
            if (playbackSerial != playbackAttemptSerial) return
            _isPlaying.value = false
            _error.value = exception.message ?: "获取播放链接失败"
        }
    }

    /**
     * The song's own source is always tried first. Local and netease-backed songs return only that
     * result, while other sources add fallback searches. The primary failure is rethrown when
     * nothing at all could be resolved.
     */
    private suspend fun resolvePlaybackCandidates(
        song: Song,
        originalLyric: String
    ): List<PlaybackResolution> {
        val candidates = mutableListOf<PlaybackResolution>()
        var primaryError: Throwable? = null
        try {
            candidates += playbackFromSong(song, originalLyric)
        } catch (e: Throwable) {
            primaryError = e
        }
        if (song.source == "local") {
            return candidates.ifEmpty { throw primaryError ?: IllegalStateException("本地歌曲无法播放") }
        }
        // For netease-backed songs a missing primary URL is final; no fallback search runs.
        if (isNeteaseBacked(song)) {
            return candidates.ifEmpty {
                throw primaryError ?: IllegalStateException("Netease did not return a playable URL")
            }
        }

        val fallbackCandidates = fallbackPlaybackCandidates(song, originalLyric)
        // Drops fallbacks whose URL equals one already present, so the player never retries the
        // same stream.
        candidates += fallbackCandidates.filterNot { fallback ->
            candidates.any { primary -> primary.url == fallback.url }
        }
        return candidates.ifEmpty { throw primaryError ?: IllegalStateException("当前歌曲没有可用播放源") }
    }

    private suspend fun playbackFromSong(song: Song, preferredLyric: String): PlaybackResolution {
        val resolvedSongUrl = api.getSongUrl(song.id, song.source)
        val resolvedUrl = resolvedSongUrl.url
            ?.takeIf { it.startsWith("http") || it.startsWith("content://") || it.startsWith("file://") }
            ?: throw IllegalStateException("${sourceDisplayName(song.source)}暂未返回可播放链接")
        val resolvedLyric = preferredLyric.ifBlank {
            runCatching { api.getLyric(song.id, song.source).trim() }.getOrDefault("")
        }
        return PlaybackResolution(
            songUrl = resolvedSongUrl,
            url = resolvedUrl,
            lyric = resolvedLyric
        )
    }

    /**
     * True for the "netease" source, or for "free" songs whose id starts with "netease:".
     */
    private fun isNeteaseBacked(song: Song): Boolean {
        return song.source == "netease" || (song.source == "free" && song.id.startsWith("netease:"))
    }

    /**
     * Searches the other sources in the order qq, kugou, free, always skipping the song's own.
     * Example: a "qq" song searches kugou, then free. Each search asks for 8 songs and keeps the
     * best 5 by match score, and the whole method stops once 8 unique URLs have been collected.
     */
    private suspend fun fallbackPlaybackCandidates(
        song: Song,
        originalLyric: String
    ): List<PlaybackResolution> {
        val results = mutableListOf<PlaybackResolution>()
        val fallbackSources = buildList {
            if (song.source != "qq") add("qq")
            if (song.source != "kugou") add("kugou")
            if (song.source != "free") add("free")
        }
        val query = buildFallbackQuery(song)
        for (source in fallbackSources) {
            val searchedSongs = runCatching {
                api.search(query, source, limit = 8).songs
            }.getOrDefault(emptyList())
            // Songs with blank ids are removed, but if that leaves nothing, the unfiltered list is
            // used. The sort is stable, so equal scores keep the search order.
            val candidateSongs = searchedSongs
                .filter { it.id.isNotBlank() }
                .sortedByDescending { candidate -> fallbackMatchScore(song, candidate) }
                .ifEmpty { searchedSongs }
                .take(5)
            for (candidate in candidateSongs) {
                // A candidate that fails to resolve is skipped silently; a search failure counts
                // as no results.
                val resolved = runCatching {
                    playbackFromSong(candidate, originalLyric)
                }.getOrNull() ?: continue
                if (results.none { it.url == resolved.url }) {
                    results += resolved
                    if (results.size >= 8) return results
                }
            }
        }
        return results
    }

    /**
     * Plays candidate number index; when it fails, the next one is chosen by index + 1, so the
     * whole list is walked in order. Running past the end reports that every source failed.
     */
    private fun playResolvedCandidate(
        displaySong: Song,
        candidates: List<PlaybackResolution>,
        index: Int,
        playbackSerial: Int
    ) {
        // Also guards the calls coming from onError, which arrive after an unknown delay.
        if (playbackSerial != playbackAttemptSerial) return
        val candidate = candidates.getOrNull(index)
        if (candidate == null) {
            _isPlaying.value = false
            _error.value = "这首歌所有可用音源都播放失败"
            return
        }
        // The chosen candidate's URL and lyric replace the shown ones. The lyric equals the
        // original one whenever that was not blank.
        _currentSongUrl.value = candidate.songUrl
        _currentLyric.value = candidate.lyric
        updateFloatingLyrics(candidate.lyric)
        // Only an error from the current attempt moves on to the next candidate; errors from
        // replaced attempts are ignored.
        audioPlayer.play(
            song = displaySong,
            url = candidate.url,
            onError = {
                if (playbackSerial == playbackAttemptSerial) {
                    viewModelScope.launch {
                        playNextCandidate(displaySong, candidates, index, playbackSerial)
                    }
                }
            }
        )
        // Restarted for each candidate, since play cancelled the previous loop.
        startProgressUpdate()
    }

    private suspend fun playNextCandidate(
        displaySong: Song,
        candidates: List<PlaybackResolution>,
        index: Int,
        playbackSerial: Int
    ) {
        // No bounds check is needed here, because playResolvedCandidate treats an index past the
        // end as final failure.
        playResolvedCandidate(displaySong, candidates, index + 1, playbackSerial)
    }

    /**
     * Uses the first artist when the artist string is split on '/', '、', ',' or '&'. Example:
     * title "Song A" with artist "X / Y" gives "Song A X". A blank artist, or one equal to the
     * placeholder string checked below, leaves only the title.
     */
    private fun buildFallbackQuery(song: Song): String {
        val artist = song.artist
            .split('/', '、', ',', '&')
            .firstOrNull()
            ?.trim()
            .orEmpty()
        return listOf(song.title, artist)
            .filter { it.isNotBlank() && it != "未知歌手" }
            .joinToString(" ")
    }

    /**
     * Scores 100 for equal normalized titles or 62 when one contains the other, plus 30 when both
     * artists are non-blank and one contains the other, for a maximum of 130. Example: "Hello" vs
     * "Hello (Live)" normalize to "hello" and "hellolive", which gives 62, plus 30 for a matching
     * artist, for 92. A title that normalizes to empty is contained in every title, so each
     * candidate then gets at least 62.
     */
    private fun fallbackMatchScore(original: Song, candidate: Song): Int {
        val originalTitle = original.title.normalizeMatchText()
        val candidateTitle = candidate.title.normalizeMatchText()
        val originalArtist = original.artist.normalizeMatchText()
        val candidateArtist = candidate.artist.normalizeMatchText()
        var score = 0
        if (originalTitle == candidateTitle) score += 100
        else if (candidateTitle.contains(originalTitle) || originalTitle.contains(candidateTitle)) score += 62
        if (originalArtist.isNotBlank() && candidateArtist.isNotBlank()) {
            if (candidateArtist.contains(originalArtist) || originalArtist.contains(candidateArtist)) score += 30
        }
        return score
    }

    /**
     * Lowercases the text and keeps only letters and digits; Char.isLetterOrDigit also accepts CJK
     * characters. Example: "Hello, World!" becomes "helloworld".
     */
    private fun String.normalizeMatchText(): String {
        return lowercase().filter { it.isLetterOrDigit() }
    }

    /**
     * url is the checked string from songUrl, kept separately so candidates can be compared and
     * deduplicated by it.
     */
    private data class PlaybackResolution(
        val songUrl: SongUrl,
        val url: String,
        val lyric: String
    )

    /**
     * Resuming restarts the progress loop; pausing leaves it running, and it keeps copying the
     * paused state. _isPlaying is then read back from the player rather than toggled.
     */
    fun togglePlayPause() {
        if (audioPlayer.isPlaying.value) {
            audioPlayer.pause()
        } else {
            audioPlayer.resume()
            startProgressUpdate()
        }
        _isPlaying.value = audioPlayer.isPlaying.value
    }

    /**
     * Runs until it is cancelled or the current song becomes null, polling every 500 ms whether or
     * not playback is paused.
     */
    private fun startProgressUpdate() {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            while (_currentSong.value != null) {
                audioPlayer.updatePosition()
                _isPlaying.value = audioPlayer.isPlaying.value
                delay(500)
            }
        }
    }

    /**
     * The queue falls back on playlist, search results and recommendations (not history). The
     * current song is found by id only. The last song, or a song not found, leads to index 0.
     * Example: with 3 songs and the current one at index 2, the next is index 0.
     */
    fun playNext() {
        val currentSong = _currentSong.value ?: return
        val queue = _playQueue.value.ifEmpty { _currentPlaylist.value }
            .ifEmpty { _searchResults.value }
            .ifEmpty { _recommendations.value }
        if (queue.isEmpty()) return
        val index = queue.indexOfFirst { it.id == currentSong.id }
        val nextSong = queue.getOrElse(if (index >= 0 && index < queue.lastIndex) index + 1 else 0) { queue.first() }
        play(nextSong, queue = queue, showPlayer = _isPlayerVisible.value)
    }

    /**
     * Index 0 or a song not found wraps to the last entry. Example: index 0 of 3 leads to index 2.
     */
    fun playPrevious() {
        val currentSong = _currentSong.value ?: return
        val queue = _playQueue.value.ifEmpty { _currentPlaylist.value }
            .ifEmpty { _searchResults.value }
            .ifEmpty { _recommendations.value }
        if (queue.isEmpty()) return
        val index = queue.indexOfFirst { it.id == currentSong.id }
        val prevSong = queue.getOrElse(if (index <= 0) queue.lastIndex else index - 1) { queue.last() }
        play(prevSong, queue = queue, showPlayer = _isPlayerVisible.value)
    }

    /**
     * A failure clears the list, so recommendations from the previous source do not remain.
     */
    fun loadRecommendations() {
        viewModelScope.launch {
            try { _recommendations.value = api.getRecommendations(_currentSource.value) }
            catch (_: Exception) { _recommendations.value = emptyList() }
        }
    }

    /**
     * Matches on both id and source, so the same id from two sources counts as two songs. This
     * method keeps favorites only in the flow.
     */
    fun toggleFavorite(song: Song) {
        val list = _favoriteSongs.value
        _favoriteSongs.value = if (list.any { it.id == song.id && it.source == song.source })
            list.filterNot { it.id == song.id && it.source == song.source }
        else list + song
    }

    fun isFavorite(song: Song): Boolean =
        _favoriteSongs.value.any { it.id == song.id && it.source == song.source }

    /**
     * Moves a replayed song to the front: distinctBy keeps the first copy, which is the new one.
     * The list is then cut to 50.
     */
    private fun addToHistory(song: Song) {
        _playHistory.value = (listOf(song) + _playHistory.value)
            .distinctBy { "${it.source}:${it.id}" }.take(50)
    }

    // ---------- 定时停止播放 ----------
    fun startSleepTimer(minutes: Int) {
        // Cancelling first means only one timer runs. Zero or negative minutes skip the countdown
        // and pause right away.
        cancelSleepTimer()
        _sleepTimerMinutes.value = minutes
        sleepTimerJob = viewModelScope.launch { runSleepTimer(minutes) }
    }

    /**
     * Example: 3 minutes shows 2, 1 and then 0 at 60 s intervals, then playback pauses and the
     * value goes back to null.
     */
    private suspend fun runSleepTimer(minutes: Int) {
        var remaining = minutes
        // Count down one minute at a time, then pause playback
        while (remaining > 0) {
            delay(60_000)
            remaining -= 1
            _sleepTimerMinutes.value = remaining
        }
        audioPlayer.pause()
        _isPlaying.value = false
        _sleepTimerMinutes.value = null
    }

    /**
     * Also reached from startSleepTimer, so a new timer always starts with no old job left.
     */
    fun cancelSleepTimer() {
        sleepTimerJob?.cancel()
        sleepTimerJob = null
        _sleepTimerMinutes.value = null
    }

    // ---------- 本地音乐 ----------
    fun loadLocalSongs() {
        // A failure leaves an empty list instead of an error message.
        viewModelScope.launch {
            try { _localSongs.value = api.getLocalSongs() }
            catch (_: Exception) { _localSongs.value = emptyList() }
        }
    }

    /**
     * The token is passed to the API unchanged. updateLoginState runs for both outcomes, so a
     * rejected login also clears that source's caches.
     */
    fun login(source: String, token: String) {
        viewModelScope.launch {
            _isLoginLoading.value = true
            _loginMessage.value = "正在登录..."
            try {
                val success = api.login(source, token)
                updateLoginState(source, success)
                if (success) {
                    _loginMessage.value = "登录成功"
                    refreshUserData(source)
                } else {
                    _loginMessage.value = loginFailureMessage(source)
                }
            } catch (e: Exception) {
                _isLoggedIn.value = false
                _loginMessage.value = e.message ?: loginFailureMessage(source)
            } finally {
                _isLoginLoading.value = false
            }
        }
    }

    /**
     * The source is captured before the coroutine starts. Any earlier polling loop is stopped
     * before the new QR is created, so only the new key is polled.
     */
    fun refreshLoginQr() {
        val source = _currentSource.value
        viewModelScope.launch {
            _isLoginLoading.value = true
            _loginMessage.value = "正在生成二维码..."
            _loginQr.value = null
            stopLoginQrPolling()
            try {
                val qr = api.createLoginQr(source)
                _loginQr.value = qr
                _loginMessage.value = "请使用 ${sourceDisplayName(source)} App 扫码"
                startLoginQrPolling(qr.key)
            } catch (e: Exception) {
                _loginMessage.value = e.message ?: "二维码生成失败"
            } finally {
                _isLoginLoading.value = false
            }
        }
    }

    /**
     * A manual check that does nothing when no QR code is shown.
     */
    fun checkLoginQrNow() {
        val key = _loginQr.value?.key ?: return
        viewModelScope.launch { checkLoginQr(key) }
    }

    /**
     * Up to 90 checks 2 s apart, which is about 180 s plus request time, before a timeout message
     * is shown. The loop ends early once the current source shows as logged in.
     */
    private fun startLoginQrPolling(key: String) {
        qrPollingJob?.cancel()
        qrPollingJob = viewModelScope.launch {
            repeat(90) {
                checkLoginQr(key)
                if (_isLoggedIn.value) return@launch
                delay(2000)
            }
            _loginMessage.value = "二维码已超时，请刷新"
        }
    }

    /**
     * Uses the source selected at check time; setSource stops polling, so a QR does not outlive a
     * source switch.
     */
    private suspend fun checkLoginQr(key: String) {
        try {
            val status = api.checkLoginQr(_currentSource.value, key)
            _loginMessage.value = status.message
            if (status.loggedIn) {
                updateLoginState(_currentSource.value, true)
                stopLoginQrPolling()
                refreshUserData(_currentSource.value)
            }
        } catch (e: Exception) {
            _loginMessage.value = e.message ?: "扫码状态获取失败"
        }
    }

    private fun stopLoginQrPolling() {
        qrPollingJob?.cancel()
        qrPollingJob = null
    }

    fun sendLoginCode(phone: String) {
        viewModelScope.launch {
            _isLoginLoading.value = true
            _loginMessage.value = "正在发送验证码..."
            try {
                val result = api.sendLoginCode(_currentSource.value, phone)
                _loginMessage.value = result.message
            } catch (e: Exception) {
                _loginMessage.value = e.message ?: "验证码发送失败"
            } finally {
                _isLoginLoading.value = false
            }
        }
    }

    /**
     * Verifies the code first, then logs in with a token built from the phone number and code; a
     * failed check shows the API's message and never calls login.
     */
    fun loginWithCode(phone: String, code: String) {
        viewModelScope.launch {
            _isLoginLoading.value = true
            _loginMessage.value = "正在校验验证码..."
            try {
                val verifyResult = api.verifyLoginCode(_currentSource.value, phone, code)
                if (verifyResult.success) {
                    _loginMessage.value = "验证码通过，正在登录..."
                    val source = _currentSource.value
                    val loginToken = "sms:$phone:$code"
                    val success = api.login(source, loginToken)
                    updateLoginState(source, success)
                    if (success) {
                        _loginMessage.value = "登录成功"
                        refreshUserData(source)
                    } else {
                        _loginMessage.value = "验证码已通过，但网易云登录接口拒绝本次登录；请改用扫码或 Cookie"
                    }
                } else {
                    _loginMessage.value = verifyResult.message
                }
            } catch (e: Exception) {
                _isLoggedIn.value = false
                _loginMessage.value = e.message ?: "验证码登录失败"
            } finally {
                _isLoginLoading.value = false
            }
        }
    }

    /**
     * Refreshes every logged-in source, or only the current one when none is logged in.
     */
    fun loadUserPlaylists() {
        val sources = if (loggedInSources.isEmpty()) setOf(_currentSource.value) else loggedInSources
        sources.forEach { source -> refreshUserData(source) }
    }

    /**
     * Local state is cleared in finally, so the user is logged out here even when the API call
     * throws.
     */
    fun logout() {
        val source = _currentSource.value
        viewModelScope.launch {
            _isLoginLoading.value = true
            stopLoginQrPolling()
            _loginQr.value = null
            try {
                api.logout(source)
            } catch (_: Exception) {
                // 接口失败时仍清理本地登录状态
            } finally {
                updateLoginState(source, false)
                _userProfile.value = null
                _loginMessage.value = "已退出登录"
                _currentPlaylist.value = emptyList()
                _isPlaylistDetailOpen.value = false
                _isLoginLoading.value = false
            }
        }
    }

    /**
     * Profile and playlists are fetched one after another. The profile's playlistCount is replaced
     * by the fetched list size. Caches are updated for any source, but only the current source's
     * profile is published. On failure, the library is cleared only if nothing was ever cached for
     * this source.
     */
    private fun refreshUserData(source: String) {
        viewModelScope.launch {
            try {
                val profile = api.getUserProfile(source)
                val playlists = api.getUserPlaylists(source)
                profile?.let { profileCache[source] = it.copy(playlistCount = playlists.size) }
                playlistsCache[source] = playlists
                if (_currentSource.value == source) {
                    _userProfile.value = profileCache[source]
                }
                syncLibraryPlaylists()
            } catch (_: Exception) {
                if (_currentSource.value == source && !playlistsCache.containsKey(source)) {
                    _userPlaylists.value = emptyList()
                }
            }
        }
    }

    /**
     * Concatenates the cached playlists of all logged-in sources in the map's insertion order,
     * because mutableMapOf keeps that order.
     */
    private fun syncLibraryPlaylists() {
        _userPlaylists.value = playlistsCache.values.flatten()
    }

    private fun restoreLoginState() {
        checkLoginState(_currentSource.value)
    }

    /**
     * An API failure counts as logged out, which also removes that source's cached data.
     */
    private fun checkLoginState(source: String) {
        viewModelScope.launch {
            val loggedIn = runCatching { api.isLoggedIn(source) }.getOrDefault(false)
            updateLoginState(source, loggedIn)
            if (loggedIn) refreshUserData(source)
        }
    }

    /**
     * The caches are updated for any source, while the visible login flows change only when the
     * source is the selected one.
     */
    private fun updateLoginState(source: String, loggedIn: Boolean) {
        if (loggedIn) {
            loggedInSources += source
        } else {
            loggedInSources -= source
            profileCache.remove(source)
            playlistsCache.remove(source)
        }
        if (_currentSource.value == source) {
            _isLoggedIn.value = loggedIn
            if (!loggedIn) {
                _userProfile.value = null
                syncLibraryPlaylists()
            }
        }
    }

    fun clearError() { _error.value = null }
    /**
     * Closes the detail view and drops its songs, which also removes it as a fallback queue.
     */
    fun clearCurrentPlaylist() {
        _currentPlaylist.value = emptyList()
        _isPlaylistDetailOpen.value = false
    }

    fun setWallpaperProvider(provider: WallpaperProvider) {
        _wallpaperProvider.value = provider
        refreshWallpaper()
    }

    fun setWallpaperCategory(category: WallpaperCategory) {
        _wallpaperCategory.value = category
        refreshWallpaper()
    }

    /**
     * Builds the URL again from the current provider and category.
     */
    fun refreshWallpaper() {
        _wallpaperUrl.value = createWallpaperUrl()
    }

    /**
     * Stores the unlock only; the source stays hidden until setFreeSourceEnabled(true).
     */
    fun unlockFreeSourceEasterEgg() {
        _isFreeSourceUnlocked.value = true
        AppPreferences.setFreeSourceUnlocked(true)
    }

    /**
     * Ignored until unlocked. Disabling while "free" is selected moves the app to "netease" so the
     * selection never points at a hidden source.
     */
    fun setFreeSourceEnabled(enabled: Boolean) {
        if (!_isFreeSourceUnlocked.value) return
        _isFreeSourceEnabled.value = enabled
        AppPreferences.setFreeSourceEnabled(enabled)
        _visibleSources.value = defaultSources() + if (enabled) listOf(MusicSource.Free) else emptyList()
        if (!enabled && _currentSource.value == "free") {
            setSource("netease")
        }
    }

    /**
     * Only turns the overlay on; it never turns it off when the permission has gone.
     */
    fun refreshFloatingLyricsPermission() {
        _hasFloatingLyricsPermission.value = FloatingLyricsController.isOverlayPermissionGranted()
        if (_isFloatingLyricsEnabled.value && _hasFloatingLyricsPermission.value) {
            FloatingLyricsController.setEnabled(true)
        }
    }

    /**
     * Without permission the request dialog is opened and false is stored, so after the grant the
     * user must enable it again; refreshFloatingLyricsPermission alone will not do it.
     */
    fun setFloatingLyricsEnabled(enabled: Boolean) {
        _hasFloatingLyricsPermission.value = FloatingLyricsController.isOverlayPermissionGranted()
        if (enabled && !_hasFloatingLyricsPermission.value) {
            FloatingLyricsController.requestOverlayPermission()
            _isFloatingLyricsEnabled.value = false
            AppPreferences.setFloatingLyricsEnabled(false)
            return
        }
        _isFloatingLyricsEnabled.value = enabled
        AppPreferences.setFloatingLyricsEnabled(enabled)
        FloatingLyricsController.setEnabled(enabled)
        if (enabled) {
            updateFloatingLyrics(_currentLyric.value)
        }
    }

    fun requestFloatingLyricsPermission() {
        FloatingLyricsController.requestOverlayPermission()
    }

    /**
     * Turns the controller on again on every update, so the overlay also shows up when it was not
     * started before.
     */
    private fun updateFloatingLyrics(lyric: String) {
        if (_isFloatingLyricsEnabled.value) {
            FloatingLyricsController.setEnabled(true)
            setFloatingLyricsText(lyric)
        }
    }

    /**
     * Bing gives a fixed address; Uapis passes the value of currentTimeMillis() to the category's
     * url builder.
     */
    private fun createWallpaperUrl(): String {
        val cacheBuster = currentTimeMillis()
        return when (_wallpaperProvider.value) {
            WallpaperProvider.Bing -> "https://api.dujin.org/bing/1920.php"
            WallpaperProvider.Uapis -> _wallpaperCategory.value.url(cacheBuster)
        }
    }

    /**
     * The three sources always shown, in this order; Free is appended after them when it is
     * enabled.
     */
    private fun defaultSources(): List<MusicSource> {
        return listOf(MusicSource.Netease, MusicSource.QQ, MusicSource.Kugou)
    }

    /**
     * Any source other than "netease" and "kugou" gets the generic message.
     */
    private fun loginFailureMessage(source: String): String {
        return when (source) {
            "netease" -> "登录失败，请检查 Cookie 或改用扫码"
            "kugou" -> "酷狗登录失败，请刷新二维码后重试"
            else -> "当前源需要自建第三方 API 服务后才能登录"
        }
    }

    /**
     * Unknown ids are shown as they are.
     */
    private fun sourceDisplayName(source: String): String {
        return when (source) {
            "netease" -> "网易云音乐"
            "qq" -> "QQ音乐"
            "kugou" -> "酷狗音乐"
            "free" -> "自由听"
            else -> source
        }
    }

    /**
     * Queue actions are detached so the player stops calling back into this ViewModel, and all
     * jobs are cancelled before super.onCleared.
     */
    override fun onCleared() {
        audioPlayer.clearQueueActions()
        stopLoginQrPolling()
        progressJob?.cancel()
        sleepTimerJob?.cancel()
        super.onCleared()
    }
}
