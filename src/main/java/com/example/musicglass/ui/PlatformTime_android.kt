/*
 * Android implementation that reads the wall clock in milliseconds since the Unix epoch.
 */
package com.example.musicglass.ui

internal fun currentTimeMillis(): Long = System.currentTimeMillis()
