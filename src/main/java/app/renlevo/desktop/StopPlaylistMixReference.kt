/*
 * Wraps the player controller's stopPlaylistMix as a no-argument function; each invoke calls it on
 * the held controller.
 */
package app.renlevo.desktop

import app.renlevo.desktop.player.PlayerController

private class StopPlaylistMixReference(@JvmField val receiver: PlayerController) : () -> Unit {
  fun stopMix() {
    receiver.stopPlaylistMix()
  }

  override fun invoke() = stopMix()
}
