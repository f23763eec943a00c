/*
 * Root composable that reads the view model's state flows and stacks every layer of the app inside
 * one Box, where later children are drawn above earlier ones. The wallpaper goes into a shared
 * layer backdrop, and that same backdrop is handed to each screen, the player, the tab bar and the
 * mini player. The isPlayerVisible flag decides which layers are shown: either the animated screen
 * host with the tab bar and the mini player, or the full-screen player. The currentSong value
 * picks the background image and decides whether the mini player appears.
 */
package com.example.musicglass.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.musicglass.ui.components.LiquidBottomTab
import com.example.musicglass.ui.components.LiquidBottomTabs
import com.example.musicglass.ui.components.MiniPlayer
import com.example.musicglass.ui.components.RemoteImage
import com.example.musicglass.ui.screens.HomeScreen
import com.example.musicglass.ui.screens.LibraryScreen
import com.example.musicglass.ui.screens.PlayerScreen
import com.example.musicglass.ui.screens.ProfileScreen
import com.example.musicglass.ui.screens.SearchScreen
import com.example.musicglass.ui.screens.SettingsScreen
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop

/**
 * The default comes from the lifecycle viewModel factory, so recompositions reuse the instance
 * held by the current ViewModelStoreOwner instead of creating a new MusicViewModel.
 */
@Composable
fun MusicGlassApp(
    viewModel: MusicViewModel = viewModel { MusicViewModel() }
) {
    // Each collectAsState subscribes to its flow, and any change recomposes only the places that
    // read the delegated value.
    val currentScreen by viewModel.currentScreen.collectAsState()
    val currentSong by viewModel.currentSong.collectAsState()
    // This one flag drives four branches below: the screen host, the player overlay, the tab bar
    // and the mini player.
    val isPlayerVisible by viewModel.isPlayerVisible.collectAsState()
    val wallpaperUrl by viewModel.wallpaperUrl.collectAsState()
    
    // Child order is the z-order: wallpaper first, then screens, player, tabs and mini player on
    // top.
    Box(modifier = Modifier.fillMaxSize()) {
        // Shared backdrop for the glass components
        val backdrop = rememberLayerBackdrop {
            // The draw block adds nothing beyond drawContent, so the recorded layer is the
            // wallpaper and overlay exactly as drawn.
            drawContent()
        }
        
        // Always-on wallpaper layer
        // Rendered into the backdrop layer so glass effects can capture it
        Box(
            modifier = Modifier
                .fillMaxSize()
                .layerBackdrop(backdrop)
        ) {
            // Background image
            val backgroundUrl = currentSong?.cover ?: wallpaperUrl
            // The cover of the loaded song replaces the wallpaper, and the wallpaper URL is used
            // only when currentSong is null; the placeholder is plain white so it blends with the
            // overlay.
            RemoteImage(
                url = backgroundUrl,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                placeholder = {
                    Box(modifier = Modifier.fillMaxSize().background(Color.White))
                }
            )
            
            // Translucent white overlay over the wallpaper for readability
            Canvas(modifier = Modifier.fillMaxSize()) {
                // At 0.78 alpha the overlay leaves about 22% of the image visible behind the
                // content.
                drawRect(color = Color.White.copy(alpha = 0.78f))
            }
        }
        
        // Leave room for the mini player and tab bar
        val bottomPadding = if (currentSong != null && !isPlayerVisible) 136.dp else 80.dp
        
        // The bottom inset is 136 dp only while a song is loaded and the player is hidden, because
        // the mini player then sits above the tab bar; in every other case it is 80 dp.
        Box(modifier = Modifier.fillMaxSize().padding(bottom = bottomPadding)) {
            // Only show main screens if player is NOT visible
            if (!isPlayerVisible) {
                // Screens are removed from composition while the player is open, so they do no
                // work underneath it; switching currentScreen crossfades old and new over 300 ms.
                AnimatedContent(
                    targetState = currentScreen,
                    transitionSpec = {
                        fadeIn(animationSpec = tween(300)) togetherWith
                                fadeOut(animationSpec = tween(300))
                    },
                    label = "screen_transition"
                ) { screen ->
                    when (screen) {
                        // Every screen receives the same view model and backdrop, so its glass
                        // surfaces sample the shared wallpaper layer.
                        Screen.Home -> HomeScreen(viewModel, backdrop)
                        Screen.Search -> SearchScreen(viewModel, backdrop)
                        Screen.Library -> LibraryScreen(viewModel, backdrop)
                        Screen.Profile -> ProfileScreen(viewModel, backdrop)
                        Screen.Settings -> SettingsScreen(viewModel, backdrop)
                    }
                }
            }
        }
        
        // Player Screen (fullscreen overlay)
        AnimatedVisibility(
            visible = isPlayerVisible,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(300))
        ) {
            // Back navigation goes through hidePlayer on the view model, not through local state.
            PlayerScreen(
                viewModel = viewModel,
                backdrop = backdrop,
                onBack = { viewModel.hidePlayer() }
            )
        }
        
        // Bottom Navigation (Hide when player is visible)
        AnimatedVisibility(
            visible = !isPlayerVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = { it }) + 
                    fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) +
                   fadeOut()
        ) {
            // Tab indexes are positions in Screen.entries, so the enum declaration order is the
            // tab order; for example, the third entry maps to index 2 in both selectedTabIndex and
            // onTabSelected.
            LiquidBottomTabs(
                selectedTabIndex = { Screen.entries.indexOf(currentScreen) },
                onTabSelected = { index ->
                    viewModel.navigateTo(Screen.entries[index])
                },
                backdrop = backdrop,
                tabsCount = Screen.entries.size,
                modifier = Modifier
                    .safeContentPadding()
                    .padding(horizontal = 16.dp)
            ) {
                // Tabs are emitted in entries order, which keeps each tab's index aligned with the
                // index used by the selection lambdas.
                Screen.entries.forEach { screen ->
                    LiquidBottomTab(
                        onClick = { viewModel.navigateTo(screen) }
                    ) {
                        // The when over Screen is exhaustive, so a new Screen entry needs a branch
                        // here, in the label and in the screen host.
                        Icon(
                            imageVector = when (screen) {
                                Screen.Home -> Icons.Filled.Home
                                Screen.Search -> Icons.Filled.Search
                                Screen.Library -> Icons.Filled.LibraryMusic
                                Screen.Profile -> Icons.Filled.Person
                                Screen.Settings -> Icons.Filled.Settings
                            },
                            contentDescription = screen.name
                        )
                        // contentDescription uses the enum name, while the visible label comes
                        // from this separate mapping.
                        Text(
                            text = when (screen) {
                                Screen.Home -> "首页"
                                Screen.Search -> "搜索"
                                Screen.Library -> "库"
                                Screen.Profile -> "我的"
                                Screen.Settings -> "设置"
                            },
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
        
        // Mini Player (Show when a song is loaded and player screen is hidden)
        AnimatedVisibility(
            visible = !isPlayerVisible && currentSong != null,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = { it }) + 
                    fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) +
                   fadeOut()
        ) {
            // AnimatedVisibility keeps composing its content during the exit animation, when
            // currentSong may already be null; the let then draws nothing.
            currentSong?.let { song ->
                val isPlaying by viewModel.isPlaying.collectAsState()
                // Both this block and the tab bar align to BottomCenter, so the 72 dp bottom
                // padding lifts the mini player above the tabs.
                MiniPlayer(
                    backdrop = backdrop,
                    song = song,
                    isPlaying = isPlaying,
                    onPlayPause = { viewModel.togglePlayPause() },
                    onNext = { viewModel.playNext() },
                    onOpenPlayer = { viewModel.showPlayer() },
                    modifier = Modifier.padding(bottom = 72.dp) // Space for bottom nav
                )
            }
        }
    }
}
