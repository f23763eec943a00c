package com.example.musicglass.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.colorControls
import com.kyant.backdrop.highlight.Highlight

/**
 * Draws the blurred backdrop inside [shape] and fills it with [color]. Only colour controls and
 * blur are used, no lens, so it also runs where runtime shaders are unavailable.
 */
internal fun Modifier.glass(
    backdrop: Backdrop,
    shape: Shape,
    color: Color = Color.White.copy(alpha = 0.56f)
): Modifier = drawBackdrop(
    backdrop = backdrop,
    shape = { shape },
    effects = {
        colorControls(brightness = 0.1f, saturation = 1.5f)
        blur(8.dp.toPx())
    },
    highlight = { Highlight.Plain },
    onDrawSurface = { drawRect(color) }
)

/**
 * A clickable glass capsule. The surface uses [surfaceColor], else [tint], else white glass. The
 * clickable merges the content's semantics, so the button is found by its text or icon
 * description.
 */
@Composable
fun LiquidButton(
    onClick: () -> Unit,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    tint: Color = Color.Unspecified,
    surfaceColor: Color = Color.Unspecified,
    content: @Composable RowScope.() -> Unit
) {
    val color = when {
        surfaceColor.isSpecified -> surfaceColor
        tint.isSpecified -> tint
        else -> Color.White.copy(alpha = 0.56f)
    }
    Row(
        modifier = modifier
            .glass(backdrop, CircleShape, color)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}
