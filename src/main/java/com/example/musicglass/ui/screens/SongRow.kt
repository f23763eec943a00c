/*
 * Builds the list rows and small widgets shared by the screens: song and playlist rows, a text
 * button, a section title, an error line and an empty-playlist panel. The rows and the button all
 * wrap their content in LiquidButton with the caller's backdrop and the same white tint at 0.56
 * alpha, so every glass surface matches. The caller supplies the backdrop and click handler and
 * owns the state behind them. Artwork goes through RemoteImage with placeholders kept in
 * HomeScreenComposableSingletons, and titles are cut to one line with an ellipsis.
 */
package com.example.musicglass.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.musicglass.data.model.Playlist
import com.example.musicglass.data.model.Song
import com.example.musicglass.ui.components.LiquidButton
import com.example.musicglass.ui.components.RemoteImage
import com.kyant.backdrop.Backdrop

/**
 * Full-width glass row for one song; showIndex adds the 1-based position before the artwork.
 */
@Composable
internal fun SongRow(
    index: Int,
    song: Song,
    backdrop: Backdrop,
    showIndex: Boolean,
    onClick: () -> Unit
) {
    LiquidButton(
        onClick = onClick,
        backdrop = backdrop,
        modifier = Modifier.fillMaxWidth(),
        tint = Color.White.copy(alpha = 0.56f)
    ) {
        // index is 0-based and the label adds one, so index 0 shows "1". When showIndex is false
        // nothing is drawn here and the artwork starts the row.
        if (showIndex) {
            Text("${index + 1}", color = Color(0xFF666666), style = MaterialTheme.typography.bodyMedium)
        }
        RemoteImage(
            song.cover,
            Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)),
            placeholder = HomeScreenComposableSingletons.songArtworkPlaceholder
        )
        // weight needs a row scope, so LiquidButton's content runs in one; weight(1f) gives the
        // text column the width left after the index and 48 dp artwork, which is what lets a long
        // title be ellipsized instead of widening the row.
        Column(Modifier.weight(1f)) {
            Text(song.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                song.artist,
                color = Color(0xFF666666),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Full-width glass row for one playlist: cover, title and, when present, the description.
 */
@Composable
internal fun PlaylistRow(playlist: Playlist, backdrop: Backdrop, onClick: () -> Unit) {
    LiquidButton(
        onClick = onClick,
        backdrop = backdrop,
        modifier = Modifier.fillMaxWidth(),
        tint = Color.White.copy(alpha = 0.56f)
    ) {
        // Playlist covers are 56 dp against 48 dp for song artwork, with the same 12 dp corners.
        RemoteImage(
            playlist.cover,
            Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)),
            placeholder = HomeScreenComposableSingletons.playlistArtworkPlaceholder
        )
        Column(Modifier.weight(1f)) {
            Text(playlist.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // isNullOrBlank drops both a null and a whitespace-only description, so such a
            // playlist shows only its title, and the smart cast from this check is what lets the
            // description be passed to Text.
            if (!playlist.description.isNullOrBlank()) {
                Text(
                    playlist.description,
                    color = Color(0xFF666666),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

/**
 * Glass button with a single text label; selected buttons get the light blue surface.
 */
@Composable
internal fun GlassTextButton(
    text: String,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit
) {
    // Color.Unspecified leaves LiquidButton's default surface and the style's text colour in
    // place, so only a selected button changes: light blue surface, darker blue label.
    LiquidButton(
        onClick = onClick,
        backdrop = backdrop,
        modifier = modifier,
        tint = Color.White.copy(alpha = 0.56f),
        surfaceColor = if (selected) Color(0xFFE5F6FF) else Color.Unspecified
    ) {
        Text(
            text,
            color = if (selected) Color(0xFF0088FF) else Color.Unspecified,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1
        )
    }
}

/** Title above a group of rows. */
@Composable
internal fun SectionHeader(text: String) {
    Text(text, style = MaterialTheme.typography.titleLarge)
}

/** Error message in red. */
@Composable
internal fun ErrorLine(text: String) {
    Text(text, color = Color(0xFFC62828), style = MaterialTheme.typography.bodyMedium)
}

/**
 * The library's empty panel, without an action, shown for an empty playlist.
 */
@Composable
internal fun EmptyPlaylistPanel(text: String) = EmptyLibraryPanel(text, null)
