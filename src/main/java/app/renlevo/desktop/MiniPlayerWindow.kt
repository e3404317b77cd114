/*
 * Shows a small always-on-top player window that redraws whenever the settings or playback state
 * flows emit. Track details come from the playback state, and when no track is set the title falls
 * back to the radio station name and then to a placeholder. Playback speed state is created once
 * for the window and handed to everything below through a composition local rather than through
 * parameters. Both the title-bar close and the "Show RenleVo" menu item go through the same
 * onClose handler.
 */
package app.renlevo.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import app.renlevo.desktop.scenes.LocalPlaybackSpeedState
import app.renlevo.desktop.scenes.PlayerLayout
import app.renlevo.desktop.scenes.loadCoverImage

/**
 * The mini-player window: a small window kept over the others with the playing track's cover,
 * names and controls; its More menu holds the playback speed ([MiniPlayerWindowComposables]) and
 * the way back to the main window ([onClose]).
 */
@Composable
internal fun MiniPlayerWindow(vm: DesktopViewModel, onClose: () -> Unit) {
    // collectAsState turns both flows into Compose state, so any emitted change recomposes the
    // whole window.
    val settings by vm.settingsStore.state.collectAsState()
    val playback by vm.player.state.collectAsState()
    val track = playback.currentTrack
    // The size is fixed at 380 by 124 dp, and resizing is turned off so that size is kept.
    Window(onCloseRequest = onClose, title = "RenleVo Mini Player", alwaysOnTop = true, resizable = false,
        state = rememberWindowState(size = DpSize(380.dp, 124.dp))) {
        // The dark theme is always used here; only the accent colour is read from the settings.
        RenleVoDesktopTheme(dark = true, accentHex = settings.accentHex) {
            val colors = DesktopThemeColors.current
            val speed = rememberPlaybackSpeedPanel(vm)
            // The flag starts closed, and both menu items reset it to false before running their
            // action.
            var menu by remember { mutableStateOf(false) }
            // Composables placed under this provider can read the speed state without receiving it
            // as an argument.
            CompositionLocalProvider(LocalPlaybackSpeedState provides speed) {
                Row(Modifier.fillMaxSize().background(colors.canvasOpaque).padding(Dimens.small), horizontalArrangement = Arrangement.spacedBy(Dimens.medium)) {
                    Box(Modifier.size(100.dp).clip(RoundedCornerShape(AppShapes.cardRadius)).background(colors.elevated)) {
                        // Either step can stop the chain: with no track, no coverArtId or a null
                        // result from loadCoverImage, the box shows only its elevated background.
                        track?.coverArtId?.let { loadCoverImage(vm.coverUrlFor(it, 200)) }?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        // Clicking the top-end corner of the cover opens the menu.
                        Box(Modifier.align(Alignment.TopEnd).padding(4.dp).desktopClickable { menu = true }) {
                            MiniPlayerWindowComposables.miniPlayerBackgroundContent()
                            DropdownMenu(menu, { menu = false }) {
                                // The label shows the current speed, and choosing it calls setMode
                                // with the MINI_PLAYER layout.
                                DropdownMenuItem({ Text(speed.speedLabel) }, { menu = false; speed.setMode(PlayerLayout.MINI_PLAYER) })
                                DropdownMenuItem({ Text("Show RenleVo") }, { menu = false; onClose() })
                            }
                        }
                    }
                    // weight(1f) lets the text column take whatever width the 100 dp cover leaves.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(track?.title ?: playback.radio?.stationName ?: "Nothing playing", color = colors.textPrimary, style = AppTypography.body, maxLines = 1)
                        // A null subtitle becomes an empty line, and with no track the line is
                        // left out.
                        track?.let { Text(vm.subtitleFor(it).orEmpty(), color = colors.textSecondary, style = AppTypography.bodySmall, maxLines = 1) }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Dimens.medium)) {
                            // One local lambda gives all three buttons the same 28 dp size and
                            // tint.
                            val control: @Composable (androidx.compose.ui.graphics.vector.ImageVector, String, () -> Unit) -> Unit = { icon, name, onClick ->
                                Icon(icon, name, Modifier.size(28.dp).desktopClickable(onClick), tint = colors.textPrimary)
                            }
                            control(Icons.Filled.SkipPrevious, "Previous", vm.player::previous)
                            // The icon and its description both follow isPlaying, so Pause is
                            // shown while playing and Play otherwise.
                            control(if (playback.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playback.isPlaying) "Pause" else "Play") { vm.player.togglePlayback() }
                            control(Icons.Filled.SkipNext, "Next", vm.player::next)
                        }
                    }
                }
                // This is drawn after the Row but still inside the speed provider.
                MiniPlayerWindowComposables.miniPlayerContent()
            }
        }
    }
}
