/*
 * Exposes toggling between play and pause as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class TogglePlayPauseRef2(private val receiver: PlayerController) : () -> Unit {
    override fun invoke() = receiver.togglePlayPause()
}
