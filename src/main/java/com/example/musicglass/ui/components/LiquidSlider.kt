/*
 * Draws a slider as a grey track, a blue fill and a glass thumb, all placed from one fraction of
 * the range. The fraction comes from an animated copy of the clamped value, while the input
 * handlers compute values straight from the pointer x. Tap, drag and accessibility all report
 * through the latest onValueChange held by rememberUpdatedState. The slider keeps no value of its
 * own and moves only when the caller passes the new value back.
 */
package com.example.musicglass.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop

/**
 * A track with a glass thumb. A tap or a horizontal drag reports the value under the pointer, and
 * the SetProgress semantics action reports its target coerced into [valueRange]. The thumb
 * animates towards [value] and settles within [visibilityThreshold].
 */
@Composable
fun LiquidSlider(
    value: () -> Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    visibilityThreshold: Float,
    backdrop: Backdrop,
    modifier: Modifier = Modifier
) {
    // The pointer handlers are keyed only on valueRange, so without rememberUpdatedState they
    // would keep calling the callback from their first composition.
    val onChange by rememberUpdatedState(onValueChange)
    val span = valueRange.endInclusive - valueRange.start
    // Clamping puts the thumb at an end when the value lies outside the range.
    val current = value().coerceIn(valueRange)
    val shown by animateFloatAsState(current, visibilityThreshold = visibilityThreshold, label = "slider")
    // A zero span (start equal to end) gives fraction 0 instead of dividing by zero; for range
    // 0..200 with shown at 50, the fraction is 0.25.
    val fraction = if (span > 0f) ((shown - valueRange.start) / span).coerceIn(0f, 1f) else 0f
    // Maps an x position within the given width to a value inside the range.
    fun valueAt(x: Float, width: Int) =
        (valueRange.start + x / width.coerceAtLeast(1) * span).coerceIn(valueRange)

    BoxWithConstraints(
        modifier
            .height(28.dp)
            .semantics {
                // Accessibility reads the clamped target value, not the animated one.
                progressBarRangeInfo = ProgressBarRangeInfo(current, valueRange)
                setProgress { target ->
                    onChange(target.coerceIn(valueRange))
                    // Returning true tells the accessibility caller that the action was handled.
                    true
                }
            }
            .pointerInput(valueRange) {
                // size is the input node's size in pixels, the same unit as the tap's x; a tap at
                // x 150 on a 300 px slider over 0..200 reports 100.
                detectTapGestures { onChange(valueAt(it.x, size.width)) }
            }
            .pointerInput(valueRange) {
                // Each drag event reports the absolute pointer position, not the delta, so a drag
                // that starts away from the thumb jumps to the finger.
                detectHorizontalDragGestures { change, _ ->
                    onChange(valueAt(change.position.x, size.width))
                }
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(6.dp)
                .background(Color(0xFF222222).copy(alpha = 0.12f), CircleShape)
        )
        Box(
            Modifier
                .fillMaxWidth(fraction)
                .height(6.dp)
                .background(Color(0xFF0088FF), CircleShape)
        )
        // The thumb moves across maxWidth minus its own 28 dp, so at fraction 1 its right edge
        // meets the end of the track, while the fill covers the full width times the fraction.
        Box(
            Modifier
                .offset(x = (maxWidth - 28.dp) * fraction)
                .size(28.dp)
                .glass(backdrop, CircleShape)
        )
    }
}
