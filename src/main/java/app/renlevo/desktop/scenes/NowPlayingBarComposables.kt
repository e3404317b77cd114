/*
 * Wraps PlaybackSpeedPopover with the BAR layout as a reusable composable value.
 */
package app.renlevo.desktop.scenes

import androidx.compose.runtime.Composable

object NowPlayingBarComposables {
    val nowPlayingBarContent: @Composable () -> Unit = {
        PlaybackSpeedPopover(PlayerLayout.BAR)
    }
}
