package com.example.musicglass.ui

import com.example.musicglass.data.model.Song

private suspend fun MusicViewModel.playSongLyrics(
    playbackSerial: Int,
    song: Song
) {
    try {
        // A failed lyric fetch becomes an empty string, so playback still goes ahead without
        // lyrics.
        val originalLyric = runCatching { api.getLyric(song.id, song.source).trim() }.getOrDefault("")
        // A newer playback attempt has begun; drop this result so stale lyrics or errors never
        // overwrite it.
        if (playbackSerial != playbackAttemptSerial) return
        if (originalLyric.isNotBlank()) {
            _currentLyric.value = originalLyric
            updateFloatingLyrics(originalLyric)
        }

        val candidates = resolvePlaybackCandidates(song, originalLyric)
        if (playbackSerial != playbackAttemptSerial) return
        playResolvedCandidate(song, candidates, 0, playbackSerial)
    } catch (exception: Exception) {
        if (playbackSerial != playbackAttemptSerial) return
        _isPlaying.value = false
        _error.value = exception.message ?: "获取播放链接失败"
    }
}
