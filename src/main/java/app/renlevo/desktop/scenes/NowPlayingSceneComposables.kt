/*
 * Wraps PlaybackSpeedPopover with the NOW_PLAYING layout as a reusable composable value.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

object NowPlayingSceneComposables {
    val nowPlayingSceneContent: @Composable () -> Unit = {
        PlaybackSpeedPopover(PlayerLayout.NOW_PLAYING)
    }
}
