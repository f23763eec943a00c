package com.example.musicglass.ui

import com.example.musicglass.data.model.Song

/**
 * Moves on to the next resolved candidate, index plus one, keeping the same playback serial.
 */
private suspend fun MusicViewModel.playNextCandidate(
    displaySong: Song,
    candidates: List<MusicViewModel.PlaybackResolution>,
    index: Int,
    playbackSerial: Int
) {
    playResolvedCandidate(displaySong, candidates, index + 1, playbackSerial)
}
