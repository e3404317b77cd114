/*
 * Exposes going back to the previous track as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class PreviousTrackRef(private val receiver: PlayerController) : () -> Unit {
    override fun invoke() = receiver.previous()
}
