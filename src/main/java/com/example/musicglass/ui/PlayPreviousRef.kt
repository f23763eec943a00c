package com.example.musicglass.ui

/**
 * Returns a bound reference to playPrevious, so later calls reach this view model.
 */
private fun MusicViewModel.playPreviousRef(): () -> Unit = this::playPrevious
