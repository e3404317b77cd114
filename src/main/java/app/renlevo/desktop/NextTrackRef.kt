/*
 * Exposes skipping to the next track as a no-argument callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class NextTrackRef(private val receiver: PlayerController) : () -> Unit {
    override fun invoke() = receiver.next()
}
