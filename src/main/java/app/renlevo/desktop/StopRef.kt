/*
 * Exposes stopping playback from the controls as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class StopRef(private val receiver: PlayerController) : () -> Unit {
    override fun invoke() = receiver.stopFromControls()
}
