/*
 * Turns PlayerController.previous into a () -> Unit callback for the previous track.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class PreviousRef(private val viewModel: PlayerController) : () -> Unit {
    override fun invoke() {
        viewModel.previous()
    }
}
