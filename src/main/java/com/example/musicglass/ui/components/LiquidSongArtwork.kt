/*
 * Builds a rounded box that draws the glass backdrop, clips to the same shape and loads the cover
 * URL inside it through RemoteImage, passing the placeholder on. cornerRadius is a plain Float
 * turned into dp, so the default 24f gives 24 dp corners.
 */
package com.example.musicglass.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop

/**
 * The song cover in a rounded glass box with [cornerRadius] in dp; [placeholder] shows until the
 * cover loads. The title is the box's content description.
 */
@Composable
fun LiquidSongArtwork(
    cover: String,
    title: String,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    cornerRadius: Float = 24f,
    placeholder: @Composable BoxScope.() -> Unit = songAlbumPlaceholder
) {
    // One shape serves both the glass and the clip, so the image corners line up with the glass
    // edge.
    val shape = RoundedCornerShape(cornerRadius.dp)
    Box(
        modifier
            .glass(backdrop, shape)
            .clip(shape)
            .semantics { contentDescription = title }
    ) {
        // The image fills the box, and Crop scales it to cover the whole box, cutting off the
        // overflow rather than leaving empty bands.
        RemoteImage(
            url = cover,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            placeholder = placeholder
        )
    }
}
