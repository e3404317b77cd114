/*
 * Forwards a Float to the player's setVolume, so volume changes can be wired in as a (Float) ->
 * Unit callback.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.DesktopPlayer

private class VolumeSetterRef(private val player: DesktopPlayer) : (Float) -> Unit {
    fun applyVolume(value: Float) {
        player.setVolume(value)
    }

    override fun invoke(p1: Float) {
        applyVolume(p1)
    }
}
