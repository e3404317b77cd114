/*
 * Wraps the player's seek so callers pass a playback fraction unchanged.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class SeekFractionAction(
    private val player: PlayerController
) {
    val action: (Float) -> Unit = { fraction -> player.seekToFraction(fraction) }
}
