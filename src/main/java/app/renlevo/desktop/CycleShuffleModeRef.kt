/*
 * Turns PlayerController.cycleShuffleMode into a () -> Unit callback, calling it once per invoke.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

internal class CycleShuffleModeRef(private val viewModel: PlayerController) : () -> Unit {
    override fun invoke() {
        viewModel.cycleShuffleMode()
    }
}
