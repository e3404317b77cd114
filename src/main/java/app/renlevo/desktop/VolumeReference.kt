/*
 * A function of one float that passes it unchanged to the player controller's setVolume.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

class VolumeReference(
    private val receiver: PlayerController,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        receiver.setVolume(f)
    }
}
