/*
 * Shows a LiquidButton that asks the system for permission to read audio files and calls onGranted
 * only when the user grants it. A denial does nothing.
 */
package com.example.musicglass.ui.components

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.kyant.backdrop.Backdrop

@Composable
fun AudioPermissionButton(
    onGranted: () -> Unit,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Android 13 (TIRAMISU) and later use the media-specific audio permission; older versions use
    // the broad storage read permission.
    val permission =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

    val launcher =
        rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
            onResult = { granted ->
                if (granted) onGranted()
            },
        )

    // Keyed on launcher and permission, so the click lambda is the same object across
    // recompositions unless either changes.
    val onClick = remember(launcher, permission) { { launcher.launch(permission) } }

    LiquidButton(
        onClick = onClick,
        backdrop = backdrop,
        modifier = modifier,
        content = content,
        tint = Color.White.copy(alpha = 0.56f),
    )
}
