package com.example.musicglass.ui

import kotlinx.coroutines.delay

/**
 * Publishes the minutes left after each minute, e.g. 3 gives 2, 1, 0, then pauses and clears it to
 * null.
 */
private suspend fun MusicViewModel.runSleepTimer(minutes: Int) {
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
