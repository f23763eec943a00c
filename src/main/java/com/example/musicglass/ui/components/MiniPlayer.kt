/*
 * Lays out a one-row player bar: a cover thumbnail, the title and artist, then glass play/pause
 * and next buttons. The whole row is clickable to open the player, but each LiquidButton has its
 * own clickable, so a tap on a button runs that button's callback instead. The bar holds no state;
 * song and isPlaying come from the caller, and it redraws only when they change.
 */
package com.example.musicglass.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.musicglass.data.model.Song
import com.kyant.backdrop.Backdrop

/**
 * A glass bar for the current song. Tapping the bar opens the player; the play/pause and next
 * buttons are separate click targets described as "暂停"/"播放" and "Next".
 */
@Composable
fun MiniPlayer(
    backdrop: Backdrop,
    song: Song,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onOpenPlayer: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(24.dp)
    // Modifier order matters here. The 16 dp padding comes before glass, so the glass is inset
    // from the screen edges, and the 8 dp padding comes after clickable, so the whole glass area
    // stays tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(64.dp)
            .glass(backdrop, shape)
            .clip(shape)
            .clickable(onClick = onOpenPlayer)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 48 dp thumbnail is clipped to 12 dp corners and given a light backing, which shows
        // behind the placeholder or a transparent image.
        RemoteImage(
            url = song.cover,
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White.copy(alpha = 0.56f)),
            placeholder = miniPlayerArtworkPlaceholder
        )
        // weight(1f) gives the text column all the space left after the thumbnail and the two 44
        // dp buttons, so long text is cut with an ellipsis instead of pushing the buttons out.
        Column(Modifier.weight(1f)) {
            // Title and artist are each held to one line, with their own style and grey tone.
            Text(
                song.title,
                style = MaterialTheme.typography.bodyLarge,
                color = Color(0xFF222222),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                song.artist,
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF666666),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        LiquidButton(onClick = onPlayPause, backdrop = backdrop, modifier = Modifier.size(44.dp)) {
            // The icon and its description both follow isPlaying, so they flip together when the
            // caller passes the new state.
            Icon(
                if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) "暂停" else "播放",
                tint = Color(0xFF0088FF)
            )
        }
        // onNext is passed straight through; the bar does not change the song or its own state.
        LiquidButton(
            onClick = onNext,
            backdrop = backdrop,
            modifier = Modifier.size(44.dp),
            content = nextButtonContent
        )
    }
}
