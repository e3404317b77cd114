/*
 * A no-argument function that tells the player controller to stop the radio.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

class StopRadioReference(
    private val receiver: PlayerController,
) : () -> Unit {
    override fun invoke() {
        receiver.stopRadio()
    }
}
