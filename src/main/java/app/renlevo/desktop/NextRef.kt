/*
 * Turns PlayerController.next into a () -> Unit callback for the next track.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class NextRef(private val viewModel: PlayerController) : () -> Unit {
    override fun invoke() {
        viewModel.next()
    }
}
