/*
 * Renders the now-playing screen for the view model's current song: it collects playback, lyric,
 * favorite and sleep-timer state flows, lays out a header, artwork, titles, lyrics, a seek slider
 * and transport buttons, and sends every tap back to view-model methods. Raw lyric text goes
 * through parseLyric into time-stamped lines sorted by time. currentLyricIndex then picks the
 * highlighted line from the playback position, and LyricPanel scrolls to that line and seeks when
 * a line is tapped. A local flag overlays a glass-styled sleep-timer dialog in the same Box, and
 * the dialog closes itself after each action.
 */
package com.example.musicglass.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.musicglass.ui.MusicViewModel
import com.example.musicglass.ui.components.LiquidButton
import com.example.musicglass.ui.components.LiquidSlider
import com.example.musicglass.ui.components.LiquidSongArtwork
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.colorControls
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight
import com.kyant.shapes.RoundedRectangle

@Composable
fun PlayerScreen(
    viewModel: MusicViewModel,
    backdrop: Backdrop,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscription recomposes the screen when its flow emits, so position
    // updates redraw the slider, the time labels and the lyric highlight.
    val song by viewModel.currentSong.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val position by viewModel.currentPosition.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val lyric by viewModel.currentLyric.collectAsState()
    val favoriteSongs by viewModel.favoriteSongs.collectAsState()
    val sleepTimerMinutes by viewModel.sleepTimerMinutes.collectAsState()
    // Holds dialog visibility locally across recompositions; the view model never sees it, only
    // the timer minutes it produces.
    var showTimerDialog by remember { mutableStateOf(false) }
    // Returns before drawing anything while no song is current; the state reads above still run
    // first, so a later non-null song triggers recomposition.
    val current = song ?: return
    // A favorite matches only when both id and source are equal, so the same id from a different
    // source does not count.
    val isFavorite = favoriteSongs.any { it.id == current.id && it.source == current.source }
    // Takes the larger of the player's duration and the song's stored duration, or 1 ms when the
    // latter is null; for example a player reporting 0 before preparation with a stored 215000
    // gives 215000.
    val safeDuration = duration.coerceAtLeast(current.duration ?: 1L)

    Box(modifier.fillMaxSize(), Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PlayerHeader(
                title = "播放详情",
                isFavorite = isFavorite,
                backdrop = backdrop,
                onBack = onBack,
                onFavorite = { viewModel.toggleFavorite(current) }
            )
            Spacer(Modifier.height(22.dp))
            AlbumArt(
                title = current.title,
                cover = current.cover,
                backdrop = backdrop,
                modifier = Modifier
                    .fillMaxWidth(0.74f)
                    .aspectRatio(1f)
            )
            Spacer(Modifier.height(22.dp))
            Text(
                text = current.title,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth()
            )
            // Null artist or album parts are dropped before joining, so a song with only an artist
            // shows no stray separator.
            Text(
                text = listOfNotNull(current.artist, current.album).joinToString(" · "),
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF666666),
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
            )
            // The weight makes the lyric panel absorb all vertical space left between the titles
            // and the slider.
            LyricPanel(
                lyricText = lyric,
                position = position,
                onSeek = viewModel::seekTo,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(vertical = 18.dp)
            )
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                // The value is clamped into the range so a position past the known duration cannot
                // overshoot, and the upper bound is at least 1f so the range is never empty; drags
                // seek on each change, truncating the float milliseconds to Long.
                LiquidSlider(
                    value = { position.toFloat().coerceIn(0f, safeDuration.toFloat()) },
                    onValueChange = { viewModel.seekTo(it.toLong()) },
                    valueRange = 0f..safeDuration.toFloat().coerceAtLeast(1f),
                    visibilityThreshold = 1f,
                    backdrop = backdrop,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Shows the raw position but the safe duration, so the right label never reads
                    // 00:00 while the player duration is still zero.
                    Text(position.formatTime(), style = MaterialTheme.typography.bodySmall)
                    Text(safeDuration.formatTime(), style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 22.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The timer button switches to highlighted surface and tint colors whenever a
                // sleep timer is running, that is whenever the minutes value is non-null.
                LiquidButton(
                    onClick = { showTimerDialog = true },
                    backdrop = backdrop,
                    modifier = Modifier.size(58.dp),
                    surfaceColor = if (sleepTimerMinutes != null) Color(0xFFE5F6FF).copy(alpha = 0.72f) else Color.White.copy(alpha = 0.56f)
                ) {
                    Icon(
                        Icons.Filled.Timer,
                        contentDescription = "睡眠定时",
                        tint = if (sleepTimerMinutes != null) Color(0xFF0088FF) else Color(0xFF666666),
                        modifier = Modifier.size(28.dp)
                    )
                }
                LiquidButton(
                    onClick = viewModel::playPrevious,
                    backdrop = backdrop,
                    modifier = Modifier.size(58.dp),
                    surfaceColor = Color.White.copy(alpha = 0.56f)
                ) { Icon(LiquidSkipPrevious, contentDescription = "上一首", modifier = Modifier.size(30.dp)) }
                LiquidButton(
                    onClick = viewModel::togglePlayPause,
                    backdrop = backdrop,
                    modifier = Modifier.size(78.dp),
                    tint = Color(0xFF0088FF),
                    surfaceColor = Color.White.copy(alpha = 0.86f)
                ) {
                    Icon(
                        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "暂停" else "播放",
                        tint = Color(0xFF0088FF),
                        modifier = Modifier.size(40.dp)
                    )
                }
                LiquidButton(
                    onClick = viewModel::playNext,
                    backdrop = backdrop,
                    modifier = Modifier.size(58.dp),
                    surfaceColor = Color.White.copy(alpha = 0.56f)
                ) { Icon(LiquidSkipNext, contentDescription = "下一首", modifier = Modifier.size(30.dp)) }
            }
        }
        // Drawn after the Column inside the same Box, so the dialog sits above the player content;
        // each callback closes the dialog after acting on the view model.
        if (showTimerDialog) {
            SleepTimerGlassDialog(
                backdrop = backdrop,
                currentMinutes = sleepTimerMinutes,
                onDismiss = { showTimerDialog = false },
                onSelect = {
                    viewModel.startSleepTimer(it)
                    showTimerDialog = false
                },
                onCancel = {
                    viewModel.cancelSleepTimer()
                    showTimerDialog = false
                }
            )
        }
    }
}

/**
 * Lays out a back button, a weighted centered title and a favorite toggle; isFavorite only chooses
 * icon, tint, surface and description, while the toggling itself happens in the caller's
 * onFavorite.
 */
@Composable
private fun PlayerHeader(
    title: String,
    isFavorite: Boolean,
    backdrop: Backdrop,
    onBack: () -> Unit,
    onFavorite: () -> Unit
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        LiquidButton(
            onClick = onBack,
            backdrop = backdrop,
            modifier = Modifier.size(58.dp),
            surfaceColor = Color.White.copy(alpha = 0.56f)
        ) {
            Icon(LiquidBack, contentDescription = "返回", modifier = Modifier.size(30.dp))
        }
        // The weight gives the title all width between the two fixed 58 dp buttons, and an
        // overlong title ends in an ellipsis.
        Text(
            title,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp)
        )
        LiquidButton(
            onClick = onFavorite,
            backdrop = backdrop,
            modifier = Modifier.size(58.dp),
            surfaceColor = if (isFavorite) Color(0xFFFFE5E5).copy(alpha = 0.72f) else Color.White.copy(alpha = 0.56f)
        ) {
            Icon(
                if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = if (isFavorite) "取消喜欢" else "喜欢",
                tint = if (isFavorite) Color(0xFFFF4444) else Color(0xFF666666)
            )
        }
    }
}

/**
 * Forwards to LiquidSongArtwork with a fixed corner radius of 32f, passing a music-note icon as
 * its trailing content lambda.
 */
@Composable
private fun AlbumArt(
    title: String,
    cover: String,
    backdrop: Backdrop,
    modifier: Modifier = Modifier
) {
    LiquidSongArtwork(
        cover = cover,
        title = title,
        backdrop = backdrop,
        modifier = modifier,
        cornerRadius = 32f
    ) {
        Icon(Icons.Filled.MusicNote, contentDescription = null)
    }
}

/**
 * Shows a dimmed full-screen scrim with a glass card holding preset durations; the scrim has no
 * click handler, so the dialog closes through the close button, a preset or cancel.
 */
@Composable
private fun SleepTimerGlassDialog(
    backdrop: Backdrop,
    currentMinutes: Int?,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
    onCancel: () -> Unit
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.16f))
            .padding(28.dp),
        contentAlignment = Alignment.Center
    ) {
        // The effects block adjusts brightness and saturation, blurs and lenses the backdrop
        // behind the card, and onDrawSurface paints a translucent white layer over it inside the
        // rounded shape.
        Column(
            Modifier
                .drawBackdrop(
                    backdrop = backdrop,
                    shape = { RoundedRectangle(32.dp) },
                    effects = {
                        colorControls(brightness = 0.16f, saturation = 1.35f)
                        blur(14.dp.toPx())
                        lens(18.dp.toPx(), 36.dp.toPx(), true)
                    },
                    highlight = { Highlight.Plain },
                    onDrawSurface = {
                        drawRect(color = Color.White.copy(alpha = 0.68f))
                    }
                )
                .fillMaxWidth()
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("睡眠定时", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                LiquidButton(onClick = onDismiss, backdrop = backdrop, modifier = Modifier.size(44.dp), surfaceColor = Color.White.copy(alpha = 0.42f)) {
                    Icon(LiquidClose, contentDescription = "关闭", modifier = Modifier.size(22.dp))
                }
            }
            // With a running timer the text interpolates the remaining minutes; otherwise it shows
            // a prompt to pick a duration.
            Text(
                if (currentMinutes != null) "剩余 $currentMinutes 分钟后自动暂停" else "选择倒计时，到点后自动暂停播放。",
                style = MaterialTheme.typography.bodyMedium,
                color = Color(0xFF555555)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Four presets share the row equally through weight(1f), and each one passes its
                // minute count to onSelect, which starts the timer and closes the dialog.
                listOf(15, 30, 45, 60).forEach { minutes ->
                    LiquidButton(
                        onClick = { onSelect(minutes) },
                        backdrop = backdrop,
                        modifier = Modifier.weight(1f),
                        surfaceColor = Color.White.copy(alpha = 0.50f)
                    ) { Text("${minutes}分", maxLines = 1) }
                }
            }
            // Cancel appears only while a timer is active, matching the non-null check used for
            // the timer button's highlight.
            if (currentMinutes != null) {
                LiquidButton(
                    onClick = onCancel,
                    backdrop = backdrop,
                    modifier = Modifier.fillMaxWidth(),
                    surfaceColor = Color(0xFFFFF0F0).copy(alpha = 0.62f)
                ) { Text("取消定时") }
            }
        }
    }
}

/**
 * Negative values clamp to zero and integer division truncates; 215999 ms gives 215 s, formatted
 * "03:35". Minutes never wrap into hours, so 3725000 ms becomes "62:05".
 */
private fun Long.formatTime(): String {
    val totalSeconds = coerceAtLeast(0) / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%02d:%02d".format(minutes, seconds)
}

@Composable
private fun LyricPanel(
    lyricText: String,
    position: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // Lyrics are reparsed only when the text changes, while the index is recomputed on every
    // position change against the remembered lines.
    val lines = remember(lyricText) { parseLyric(lyricText) }
    val currentIndex = remember(lines, position) { currentLyricIndex(lines, position) }
    val listState = rememberLazyListState()

    // Keyed on the index, so scrolling happens only when the active line changes, not on every
    // position tick; it targets two lines above the active one to keep context visible.
    LaunchedEffect(currentIndex) {
        // The index is -1 only for an empty list, and then there is no list to scroll.
        if (currentIndex >= 0) {
            listState.animateScrollToItem((currentIndex - 2).coerceAtLeast(0))
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // An empty result, from blank text or from text with no timestamped lines, shows the
        // placeholder instead of the list.
        if (lines.isEmpty()) {
            Text(
                "暂无歌词",
                color = Color(0xFF888888),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 18.dp)
            )
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 36.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each line is clickable and seeks to its own timestamp, and the active line gets
                // the accent color and a larger style.
                items(lines.size) { index ->
                    val line = lines[index]
                    val active = index == currentIndex
                    Text(
                        text = line.text,
                        color = if (active) Color(0xFF0088FF) else Color(0xFF666666),
                        style = if (active) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSeek(line.timeMs) }
                            .padding(horizontal = 18.dp, vertical = 2.dp)
                    )
                }
            }
        }
    }
}

// Parses LRC-style lines; a line may carry several [mm:ss(.fff)] timestamps.
internal fun parseLyric(lyricText: String): List<LyricLine> {
    // Blank input yields no lines, which makes the panel show its placeholder.
    if (lyricText.isBlank()) return emptyList()
    // Minutes and seconds take one or two digits, and an optional one to three digit fraction
    // follows a dot or a colon; tags without digits, such as metadata tags, never match.
    val regex = Regex("""\[(\d{1,2}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    // Lines are flattened and then sorted by time because a line with several timestamps emits
    // entries out of order; sortedBy is stable, so equal times keep their input order.
    return lyricText.lines().flatMap { rawLine ->
        val matches = regex.findAll(rawLine).toList()
        // The text is the raw line with every timestamp removed, and each timestamp yields its own
        // entry with that same text; "[00:12.50][01:05.3]Hi" gives (12500, Hi) and (65300, Hi).
        val text = rawLine.replace(regex, "").trim()
        // Lines with no timestamp, or with only timestamps and no words, are dropped entirely.
        if (matches.isEmpty() || text.isBlank()) return@flatMap emptyList()
        matches.mapNotNull { match ->
            val minutes = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            val seconds = match.groupValues[2].toLongOrNull() ?: return@mapNotNull null
            // An unmatched optional group appears as an empty string in groupValues, which falls
            // into the zero-millisecond branch.
            val fraction = match.groupValues.getOrNull(3).orEmpty()
            // The fraction is scaled by its digit count, so "5", "50" and "500" all mean 500 ms.
            val millis = when (fraction.length) {
                0 -> 0L
                1 -> (fraction.toLongOrNull() ?: 0L) * 100L
                2 -> (fraction.toLongOrNull() ?: 0L) * 10L
                else -> fraction.take(3).toLongOrNull() ?: 0L
            }
            // For [01:05.30] this gives 60000 + 5000 + 300 = 65300 ms.
            LyricLine(minutes * 60_000L + seconds * 1_000L + millis, text)
        }
    }.sortedBy { it.timeMs }
}

/**
 * Returns the last line whose time is at or before the position, so with times 0, 12500 and 65300
 * a position of 30000 gives index 1.
 */
internal fun currentLyricIndex(lines: List<LyricLine>, position: Long): Int {
    if (lines.isEmpty()) return -1
    // Before the first timestamp indexOfLast returns -1, which is coerced to 0 so the first line
    // is highlighted; -1 is returned only for an empty list.
    return lines.indexOfLast { it.timeMs <= position }.coerceAtLeast(0)
}
