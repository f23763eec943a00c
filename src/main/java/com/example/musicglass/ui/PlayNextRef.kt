package com.example.musicglass.ui

/**
 * Returns a bound reference to playNext, so later calls reach this view model.
 */
private fun MusicViewModel.playNextRef(): () -> Unit = this::playNext
